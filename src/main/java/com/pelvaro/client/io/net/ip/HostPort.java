package com.pelvaro.client.io.net.ip;

/**
 * Parses host:port into a HostPort object.
 * Supports both IPv4 and IPv6 addresses.
 * IPv6 host, if present, is expected to be in between [ and ], e.g. "[::1]:8080".
 *  
 * 
 */
public final class HostPort {

    public final String host;
    public final int port;
    public final boolean isIPv6;

    public HostPort(String hostPort, int defaultPort) {
        String s = hostPort.trim();
        
        boolean IPv6;
        String hostName;

        // try to get '[' ']' indices, if possible
        int openBr = s.indexOf('[');
        int closeBr = s.indexOf(']');

        // Brackets count only when ']' follows '['; otherwise the text is read as IPv4 or a host
        // name.
        if (openBr != -1 && closeBr != -1 && closeBr > openBr) {
            // handle IPv6 address 
            IPv6 = true;

            hostName = s.substring(openBr + 1, closeBr);
            // The port search then runs on the text after ']', so colons inside the IPv6 address
            // are not taken as the port separator.
            s = s.substring(closeBr + 1);
        } else {
            // handle IPv4 address
            IPv6 = false;

            int colonIndex = s.indexOf(':');
            if (colonIndex != -1) {
                hostName = s.substring(0, colonIndex);
            } else {
                hostName = s;
            }
        }
        
        // try parse port (whatever follows the ':')
        int portNumber;
        
        int colonIndex = s.indexOf(':');
        if (colonIndex != -1) {
            String portString = s.substring(colonIndex + 1);
            try {
                // An empty or non-numeric port falls back to defaultPort, and range is not
                // checked, so "host:99999" keeps 99999.
                portNumber = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                portNumber = defaultPort;
            }
        } else {
            portNumber = defaultPort;
        }

        host = hostName;
        port = portNumber;
        isIPv6 = IPv6;
    }

    public HostPort(String host, int port, boolean IPv6) {
        this.host = host;
        this.port = port;
        this.isIPv6 = IPv6;
    }

    @Override
    public String toString() {
        return isIPv6 ? "[" + host + "]:" + port : host + ":" + port;
    }

}
