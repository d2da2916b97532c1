package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.http.Connection;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpHost;

/** Represents a connection "to" a gateway. This class does
 * the common work of connecting to a gateway, with common
 * gateway headers etc., and leaves to the child class to 
 * create headers relevant to a class of gateway resources they
 * connect to.
*/
public abstract class GatewayConnection extends DataConnection
{
	private final HttpHost host;
	private final Connection  conn;

	/**
	 * Subclasses supply cookie and other per-resource headers; they are called from the
	 * constructor path of connect.
	 */
	protected abstract Map<String,String> createHeaders();
	
	protected GatewayConnection
	(
		Connection  conn,
		HttpHost host
	) 
	{
		this.conn = conn;
		this.host  = host;
	}

	protected void createConnection(Request req) throws IOException 
	{
		// A null request is silently ignored.
		if ( req != null )
		{
			// A false return from openHttpConnection is not treated as an error.
			if ( !conn.openHttpConnection( req )) {
			}
		}
	}

	protected void sendRequest(Request req,int timeoutMilli) throws IOException 
	{
		if ( req != null ) 
		{
			// The timeout is set on the shared connection and stays in effect for later calls.
			conn.setTimeout( timeoutMilli );
			
			int retCode = conn.processRequest( req );
			switch (retCode) 
			{
				case 200:
					break;
					
				// On 401 the service is told the session expired (message 5003) before the
				// IOException below is thrown.
				case 401:  
					Log.i("GatewayConnection", "Session timeout on server");
					CitrixVpnService vpnService= CitrixVpnService.getInstance();
					if (null != vpnService) {
						vpnService.sendMessageToReceiver(5003);
					}
					break;
					
				// On 480 the VPN is disconnected with code 6001, and the IOException below is
				// still thrown.
				case 480:
					Log.i("GatewayConnection", "This logon exceeds the maximum number of allowed users.");
					 vpnService= CitrixVpnService.getInstance();
					if (null != vpnService) {
						vpnService.disconnectVPN(6001);
					}
					break;
					
				default:
					Log.i("GatewayConnection","Server returned "+retCode);
					break;
			}
			// Every status except 200 ends in an IOException, including those handled above.
			if (retCode != 200){
				throw new IOException( "AGEE server returned "+Integer.toString(retCode) );
			}
		}
	}
	
  /**
    * Connect to gateway. It sets up headers to fetch "/cs" resource on the
    * gateway. 
    * 
    * @throws IOException
    */
    @Override
    public void connect() throws IOException
    {
		Request req =
			new Request(
				"GET", host, null, "/cs",
				null, 0, null, 
				createHeaders()
			);

		createConnection(req);


		try {
			// If the request fails, the connection is cancelled so no half-open socket stays
			// behind, and the original error is rethrown.
			sendRequest(req, 0);
		} catch( IOException ie) {
			try {
				cancel();
			} catch (IOException e) {
			}
			throw ie;
		}
    }


    public void sendData(byte[] data, int offset, int size) throws IOException {
    		conn.sendData(data, offset, size);
    }

    public int receiveData(byte[] data, int offset, int size) throws IOException {
    		return conn.receiveData(data, offset, size);
    }
 
    public void cancel() throws IOException {
    		conn.cancel();
    }

    /**
     * Read from the response headers of the "/cs" request, so this is valid only after connect
     * succeeds.
     */
    public String getTunnelType( ) { 
    		return conn.getHeaders().getTunnelType(); 
    }
    
    public String getCSIP( ) { 
		return conn.getHeaders().getCSIP(); 
    }

}
