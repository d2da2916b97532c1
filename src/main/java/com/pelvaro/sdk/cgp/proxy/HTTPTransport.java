package com.pelvaro.sdk.cgp.proxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Opens HTTP CONNECT tunnels over an already connected socket.
 */
public final class HTTPTransport {

    private static final String HTTP       = "HTTP";
    private static final String CRLF       = "\r\n";

    private static final String CONNECTION = "Connection: close";

    private static final String HTTP1_0   = "HTTP/1.0";
    private static final String HTTP1_1   = "HTTP/1.1";

    private static final String LOCATION  = "Location";

    private static final char SP          = ' ';      // Space char.

    private static final char LF         = '\n';     // Line-feed char.

    private static final char CR         = '\r';     // Carriage return char.

    private static final String ACCEPT_CHARSET = "Accept-Charset: US-ASCII, ASCII, ANSI_X3.4-1968; q=0.9, ISO646-US; q=0.7, ANSI_X3.4-1986; q=0.6, us; q=0.4, IBM467; q=0.2, cp367; q=0.2, *; q=0.1";

    private static final String ACCEPT_ENCODING = "Accept-Encoding: identity, ";

    private static final String CACHE_CONTROL = "Cache-Control: no-cache, no-store";

    private static final String PRAGMA = "Pragma: no-cache";

    private static final String USER_AGENT = "User-Agent: Mozilla/4.0 (compatible; JICA/7.0)";

    private static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";

    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    private static final String TRANSFER_ENCODING = "Transfer-Encoding";

    private static final String LIST_DELIM = ", ";

    private HTTPTransport() {
    }

    /**
     * Sends a CONNECT request over the base socket and follows redirects
     * until the tunnel is established.
     *
     * @return the tunnelled socket
     * @throws IOException
     */
    private static Object connectToURL(Socket baseSocket, ParsedURL currentURL, String proxyHost, int proxyPort, boolean tunnelRequest, String httpMethod, boolean resolveDns) throws IOException {
    	// Ostr and serverSocket are set only while useBaseSocket is true; later passes keep the
    	// streams from the first pass.
    	OutputStream Ostr = null;
    	Socket serverSocket       = null;
        Object       result          = null;

        // send the CONNECT request to the tunnelhost:port
        // till we do not connect or we get an error
        boolean sendCONNECTrequest = true;
        //we need to use only the base socket created
        //for our very first communication to the server
        boolean useBaseSocket      = true;

        //this loop is for redirection and 100-continue responses
        while (true) {
            //get the serverhost, port and target path from the url
            String serverhost     = currentURL.getHost();
            int serverport        = currentURL.getPort();
            String targetPath     = currentURL.getSuffix();
            String serverName     = currentURL.getAuthority();
            // CONNECT target as host:port, e.g. "example.com:443".
            String TunnelAddress  = serverhost + ":" + serverport;

            //resolve the IP on the client unless resolveDns is set
            if (!resolveDns){
                InetAddress ipAddr = null;
                ipAddr = InetAddress.getByName(serverhost);
                TunnelAddress  = ipAddr.getHostAddress() + ":" + serverport;
            }

            // the result of this comparison is not used
            proxyHost.equalsIgnoreCase(serverhost);

            //1. send the CONNECT request to the proxy and tunnel a socket
            if (useBaseSocket) {
                // The first pass, and every redirect, needs baseSocket; no socket is ever opened
                // here.
                if (baseSocket == null) {
                    throw new IOException("baseSocket is null");
                }
                serverSocket  = baseSocket;
                Ostr = baseSocket.getOutputStream();
            }


            //send the CONNECT request to the server:port
            //to get socket with the remote server
            if (sendCONNECTrequest) {
                
                //make a basic CONNECT request to the remote tunnel
                StringBuffer sb = new StringBuffer();
                sb.append("CONNECT").append(SP).append(TunnelAddress).append(SP).append(HTTP1_1).append(CRLF);
                
                                
                sb.append(ACCEPT_CHARSET).append(CRLF).append(ACCEPT_ENCODING).append(CRLF).append(CACHE_CONTROL).append(CRLF).append(CONNECTION).append(CRLF);

                //set the host:port header
                sb.append("Host: ").append(proxyHost).append(":").append(proxyPort).append(CRLF);
                
                String hdrString = null;
                


                sb.append(PRAGMA).append(CRLF);
                
                sb.append(USER_AGENT).append(CRLF);
                
                    // An empty CRLF line ends the header block; the proxy waits for it before
                    // answering.
                    sb.append(CRLF);
                hdrString = sb.toString();
              

                    // CONNECT and all headers are ASCII, so each char becomes one byte.
                    Ostr.write(hdrString.getBytes("ASCII"));
         	}
            


            InputStream newinputStream = serverSocket.getInputStream();
            


            //3. get the response status and headers
            //get the HTTP RESPONSE as a string

            StringBuffer responseBuffer = new StringBuffer();
            // Reads byte by byte until a blank line, so no bytes past the header are taken from
            // the stream; anything after it is left for the tunnel's user. The CR before each LF
            // stays in the buffer; later trims strip it from values.
            int nextChar;
            while ((nextChar = newinputStream.read()) >= 0) {
                if (nextChar != LF) {
                    responseBuffer.append((char) nextChar);
                } else {
                    // Ending header (of this response at least)?
                    nextChar = newinputStream.read();
                    // End of stream inside the header means the proxy closed the connection before
                    // the blank line.
                    if (nextChar < 0) {
                        throw new ProtocolException("Invalid response - header not terminated.");
                    }
                    // Accepts both LF LF and LF CR LF as the header terminator.
                    if (nextChar == CR) {
                        nextChar = newinputStream.read();
                    }
                    if (nextChar == LF) {// End of header.
                        break;
                    } else {// Not the end of the header.
                        // Not the end: put back the LF as a line break and keep the first char of
                        // the next line.
                        responseBuffer.append(LF);
                        responseBuffer.append((char) nextChar);
                    }
                }
            }
            String hdrResponse = responseBuffer.toString();
            
            //parse this response string to get the values

            // Get the status line and all the headers

            boolean statusLine = false;
            String header = null;
            String subheader = null;
            String statusHeader = null;
            int status = 0;
            String message = null;
            Hashtable resHeaders = new Hashtable();

            // Splitting on LF alone leaves a trailing CR on each line.
            StringTokenizer hdrTokenizer = new StringTokenizer(hdrResponse, "\n");

            while (hdrTokenizer.hasMoreTokens()) {
                String curToken = hdrTokenizer.nextToken();
                int colIndex = curToken.indexOf(':');

                int location;
                if (colIndex < 0) {
                    // Status line is not found yet
                    if (!statusLine) {
                        // The first line with no colon must be the status line, e.g. "HTTP/1.1 200
                        // Connection established".
                        if (!curToken.startsWith(HTTP)) {
                            throw new ProtocolException("Illegal HTTP response header: " + curToken);
                        }
                        String statusString = curToken.replace('\t', SP);
                        location = statusString.indexOf('/');
                        if (location >= 0) {
                            //the major version is parsed but not used
                            String version = statusString.substring(location + 1).trim();
                            int end = version.indexOf('.');
                            if (end >= 0) {
                                Integer.parseInt(version.substring(0, end));
                            }
                        }
                        // The status code sits between the first and second spaces after the
                        // version. With no reason phrase, the code runs to the end of the line.
                        location = statusString.indexOf(SP, location + 1);
                        int end = statusString.indexOf(SP, location + 1);
                        if (location < 0) {
                            throw new ProtocolException("Misunderstood status header: " + statusString);
                        }
                        statusHeader = (end >= 0) ? statusString.substring(location, end).trim() : statusString.substring(location).trim();
                        try {
                            status = Integer.parseInt(statusHeader);
                        } catch (NumberFormatException err) {
                            throw new ProtocolException("Don't understand status code: " + statusString);
                        }
                        if (end >= 0) {
                            message = statusString.substring(end).trim();
                        }
                        statusLine = true;
                    }//if
                    else {
                        // Continuation line of the previous header
                        if (header == null) {
                            throw new ProtocolException("Illegal HTTP response header: " + curToken);
                        }
                        subheader = (String) resHeaders.get(header);
                        resHeaders.put(header, subheader + "," + curToken.substring(colIndex + 1).trim());
                    }//else
                }//if
                else {
                    //get the headers being returned

                    header = curToken.substring(0, colIndex).trim();
                    subheader = (String) resHeaders.get(header);

                    if (subheader != null)
                    resHeaders.put(header, subheader + "," + curToken.substring(colIndex + 1).trim());
                    else
                    resHeaders.put(header, curToken.substring(colIndex + 1).trim());
                }//else
            }//while

            //handle the response status accordingly
            if (status == 100) {
                //100-continue: read the next response from the same socket
                //without sending another request
                useBaseSocket      = false;
                sendCONNECTrequest = false;
                continue;
            }
            // 200 and 203 mean the tunnel is open; the socket is returned as is, with its stream
            // positioned just after the header.
            if (status == HttpURLConnection.HTTP_OK ||
                status == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                	if (tunnelRequest) {
                	    result = serverSocket;
                	    break;
                	}
                	throw new FileNotFoundException("Resource not found: " + message);
               }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("Resource not found: " + message);
            }
            // 301, 302, 303 and 307 restart the CONNECT to the Location target over the same base
            // socket. No cap is set, so a redirect cycle loops forever.
            if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                        status == HttpURLConnection.HTTP_MOVED_TEMP ||
                        status == HttpURLConnection.HTTP_SEE_OTHER ||
                        status == 307)
                {
                // the new URL is taken from the Location header of the response
                    String location = (String) resHeaders.get(LOCATION);

                    if (location == null) {
                        throw new UnknownHostException("Cannot find new Location!");
                    }
                    currentURL =  new ParsedURL(location.trim());
                    useBaseSocket      = true;
                    sendCONNECTrequest = true;
                    continue;
              }
            // Any other status, such as 407 proxy auth, ends the attempt.
            throw new ProtocolException("General Protocol Exception : " + status + " " + message);

        }

        return result;

    }



   /**
    * Tunnels a connection over baseSocket with an HTTP CONNECT request.
    * @return the tunnelled socket
    * @throws IOException
    */
   public static Socket tunnelConnection(Socket baseSocket,
    		                           String proxyHost, int proxyPort,
                                          String realURL,int realPort,
                                          String httpMethod, boolean resolveDns)throws IOException{

        Socket serverSocket = null;
        // Argument mapping: the CONNECT target comes from proxyHost and proxyPort, while realURL
        // and realPort fill the Host header.
        serverSocket = (Socket) connectToURL(baseSocket,new ParsedURL(proxyHost, proxyPort),
                                                           realURL,realPort,
                                                           true,httpMethod,
                                                           resolveDns);

       return serverSocket;
    }



    /**
     * Splits a URL string into scheme, authority prefix, host, suffix and port. The (host, port)
     * constructor fills only host and port.
     */
    static class ParsedURL {
        private final String url;
        private final String host;
        private int port;
        private final String suffix;
        private final String authority;
        private final String scheme;
        private final String prefix;


        public ParsedURL(String urlString) throws IOException{
            url = urlString;
            java.net.URL juri = null;
            try {
                juri = new java.net.URL(url);
            } catch(java.net.MalformedURLException ex){
                throw new IOException("INVALID_PAC_URL: "+ url);
            }
            host = juri.getHost();

            int startIdx = urlString.indexOf(host);

            prefix = urlString.substring(0, startIdx);
            int len = prefix.length();
            int i = prefix.indexOf(':');
            if (i >= 0){
                // Takes the scheme up to the colon; the loop steps past any following slashes, so
                // authority is the text after them.
                for (; i < len - 1; i++){
                    if (prefix.charAt(i + 1) != '/') {
                        break;
                   }
               }
               scheme = prefix.substring(0, i + 1);//include :
            } else{
                scheme = "";
            }
            authority = prefix.substring(i + 1);
            startIdx = startIdx + host.length();

            // Suffix is the path from the first '/' after the host, e.g. "/a/b". With no path it
            // is the rest after the host, which may include ":port".
            i = url.indexOf('/', startIdx);

            if (i >= 0){
                suffix = url.substring(i);
            } else{
                suffix = url.substring(startIdx);
            }
            port = juri.getPort();

            if (port < 0) port = 80;
         }


         public ParsedURL(String host, int port){
            this.url = null;
            this.suffix = null;
            this.authority = null;
            this.scheme = null;
            this.prefix = null;
            this.host = host;
            this.port = port;
         }

         /**
          * Method getAuthority
          * get the authority
          */
         public String getAuthority(){
             return authority;
         }
         /**
          * Method getHost
          */
         public String getHost(){
             return host;
         }
         /**
          * Method getPort
          */
         public int getPort(){
             return port;
         }
     /**
        * Method getSuffix
        * get the suffix path
        */
       public String getSuffix(){
           return suffix;
       }

    }
}
