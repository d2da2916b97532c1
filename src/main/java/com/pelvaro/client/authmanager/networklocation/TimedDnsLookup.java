/*
 * Resolves a host name on a separate thread and waits at most the given number of milliseconds,
 * returning the address or null when the name is unknown or the wait runs out.
 */
package com.pelvaro.client.authmanager.networklocation;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TimedDnsLookup {
    
	private static final String TAG = "TimedDnsLookup";
	
	/**
	 * Written by the lookup thread and returned by the caller, so it stays null when the host is
	 * unknown or the lookup has not finished before the timeout.
	 */
	public InetAddress inetAddr = null;
	
	public InetAddress resolveServerAddressWithTimeout(final String host , int timeout) 
    {                
                
        Thread dnsLookupThread = new Thread(new Runnable() 
        {
            public void run()
            {                                
                try 
                {                	                                                                             
                	inetAddr = InetAddress.getByName(host);            	            	
                } 
                catch (UnknownHostException e)
                {}
            }
        });
        
        dnsLookupThread.start();
        long timeoutMillis = timeout;   
        
        try 
        {
			// A timeout of 0 makes join wait until the lookup finishes, however long that takes.
			dnsLookupThread.join(timeoutMillis);			
			
			if (dnsLookupThread.isAlive()) 
            {                            
                Log.d(TAG, "TimedDnsLookup timed out");
                dnsLookupThread.interrupt();                
            } 
		} 
        catch (InterruptedException e)
		{}            	
		// After a timeout this returns whatever the worker has stored so far, normally null.
		return inetAddr;
	
    }
}
