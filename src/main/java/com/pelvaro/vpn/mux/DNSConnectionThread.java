/*
 * Resolves one DNS query through the VPN and turns the answer into a DNS reply for the local app.
 * call runs the query over a DNSDataConnection, builds the reply from the resolved IP and stamps
 * it with the output port. It returns null when nothing was resolved or an IOException occurred.
 */
package com.pelvaro.vpn.mux;

import android.text.TextUtils;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.DNSDataConnection;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Handle a DNS query and formulate the response
 */
class DNSConnectionThread implements Callable<Command>
{
    private final static Logger Log = Logger.getLogger(DNSConnectionThread.class.getName());
    StageAdapter mAdapter;
    DNSPacket dnsPacket;
    private ConnectionParameters mConnParams;
    private int mOutPort;

    /**
     * The packet must be a DNSPacket, or the cast fails.
     */
    DNSConnectionThread(final UDPPacket packet, final ConnectionParameters connParams, final int port)
    {
        this.dnsPacket = (DNSPacket)packet;
        mConnParams = connParams;
        mOutPort = port;
    }

    @Override
    public Command call()
    {
        DNSPacket dnsResponse = null;
        try {
            Log.info("get /dns  " + dnsPacket.getARecordQuery());
            dnsResponse = connectDNS(mConnParams, dnsPacket.getARecordQuery());
            if (dnsResponse != null) {
                // The output port is set only on a response that exists.
                dnsResponse.setOutport(mOutPort);
            }
        } catch (IOException e) {
            Log.info("get /dns io exception " + dnsPacket.getARecordQuery());
            e.printStackTrace();
        }
        return dnsResponse;
    }

    private DNSPacket connectDNS(final ConnectionParameters connParams, final String fqdn) throws IOException
    {
        // A new connection is made for each query and cancelled after the reply is built.
        final DNSDataConnection conn = new DNSDataConnection(new ConnectionFactory(), connParams, fqdn);
        conn.connect();
        conn.getDNS();
        final DNSPacket response = sendResponseToApp(conn.getCSIP());
        conn.cancel();
        return response;
    }

    /*
     * Builds the response to a DNS query for the local client,
     * or returns null if no IP was resolved
     */
    private DNSPacket sendResponseToApp(final String ip)
    {
        //get csip
        DNSPacket packet = null;
        // A null or empty IP yields null, which call passes on unchanged.
        if (!TextUtils.isEmpty(ip)) {
            Log.info("get /dns response csip " + dnsPacket.getARecordQuery() + ": " + ip);
            packet = new DNSPacket();
            byte[] response = null;
            if ("0.0.0.0".equals(ip)) {
                response = DNSPacket.createDnsResponseERR(dnsPacket);
            } else {
                response = DNSPacket.createDnsResponseOK(dnsPacket, RouteHelper.ipTobyte(ip));
            }
            // Addresses and ports are swapped from the query. The reply comes from the address and
            // port the app queried, and goes to the tunnel address CitrixVpnService.iip at the
            // app's source port.
            packet.formDNSResponse(dnsPacket.getDestIPAddress(), (int)RouteHelper.ipToLong(CitrixVpnService.iip.getHostAddress()), dnsPacket
                .getDestPort(), dnsPacket.getSourcePort(), response.length, response);
        }
        return packet;
    }
}
