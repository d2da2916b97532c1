/*
 * Resolves a hostname on a helper thread and waits at most the given milliseconds, returning the
 * address, or null when the name is unknown or the wait ran out first.
 */
package network.location;

import com.pelvaro.auth.impl.AuthUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver 
{	
	/**
	 * Written by the helper thread and never reset, so a reused instance can return an earlier
	 * answer; callers create one instance per lookup.
	 */
	public InetAddress address = null;
	public InetAddress resolve(final String hostname, int millis) 
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run() 
			{
				try 
				{				
					address = InetAddress.getByName(hostname);
				}
				catch(UnknownHostException e){};
			}
		});
		thread.start();
		
		try
		{
			thread.join(millis);
			if(thread.isAlive())
			{
				AuthUtils.logDebug("TimedDnsLookup timed out");
				thread.interrupt();	
			}
		}
		catch(InterruptedException ie) {}
		return address;
	}
}
