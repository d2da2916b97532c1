/*
 * Resolves a host name on a helper thread and waits at most the given milliseconds for it. Returns
 * null when the name fails to resolve or the wait runs out.
 */
package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.impl.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TimedDnsLookup
{
    /**
     * Written by the helper thread; a late answer can still arrive after a timeout, which is why
     * every lookup uses a fresh instance.
     */
    public InetAddress inetAddr = null;
    public InetAddress resolveServerAddressWithTimeout(final String host, int timeout)
    {    
        Thread dnsLookupThread = new Thread( new Runnable()
        {
            public void run() 
            {
                try 
                {
                    inetAddr = InetAddress.getByName(host);
                }
                catch(UnknownHostException e)
                {
                    
                }
            }
        });
        
        dnsLookupThread.start();
        long l = timeout;
        try
        {
            // A timeout of zero makes join wait without limit.
            dnsLookupThread.join(l);
            if( dnsLookupThread.isAlive())
            {
            	Utils.amLog("TimedDnsLookup timed out");
                // After a timeout the helper is interrupted and this method returns what inetAddr
                // holds at that moment, normally null.
                dnsLookupThread.interrupt();    
            }        
        }
        catch(InterruptedException ie)
        {
            
        }
        return inetAddr;
    }
}
