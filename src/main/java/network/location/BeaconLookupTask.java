/*
 * Probes one beacon URL with an HTTP HEAD request on a separate thread and waits at most a time
 * limit, packing the outcome into a BeaconResult. A 3xx response counts as success and stores the
 * Location header as redirectUrl, expanding host-relative paths against the beacon URL. 2xx and
 * 401–403 also count as success, and any other code leaves success false with the code still
 * recorded. Request exceptions are stored in the result. If the worker is still running at the
 * deadline, the request is aborted and a TimeoutException is stored instead.
 */
package network.location;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.HttpUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;

class BeaconLookupTask implements Callable
{
	private HttpClient httpClient;
	private BeaconInfo beacon;
	private int timeoutMillis;

	/**
	 * A null client or beacon is rejected here, but timeoutMillis is not checked.
	 */
	public BeaconLookupTask(HttpClient httpClient, BeaconInfo beacon, int timeoutMillis)
	{
		if(httpClient == null)
			throw new IllegalArgumentException("httpClient");
		if(beacon == null)
			throw new IllegalArgumentException("beacon");

		this.httpClient = httpClient;
		this.beacon = beacon;
		this.timeoutMillis = timeoutMillis;
	}

	public BeaconResult call()
	{
		// Shared with the worker thread, which fills its fields; final so the anonymous Runnable
		// can capture it.
		final BeaconResult result = new BeaconResult();
		result.beacon = beacon;
		final HttpHead head = new HttpHead(beacon.getUrl().getCanonicalUrlStr());

		Thread thread = new Thread(new Runnable()
		{
			public void run() 
			{
				try 
				{
	                BasicHttpContext localContext = new BasicHttpContext();
					HttpResponse response = httpClient.execute(head, localContext);
					if(response != null)
					{
						int statusCode = response.getStatusLine().getStatusCode();
						result.statusCode = statusCode;
						if (statusCode >= 300 && statusCode < 400)
						{	
							Header location = response.getFirstHeader("location");
							if(location != null)
							{
								String locationUriString = location.getValue();
								// A value starting with '/' is host-relative and is turned into a
								// full URL from the beacon URL; anything else is stored exactly as
								// the server sent it.
								if(locationUriString.startsWith("/"))
								{
									AMUrl beaconUrl = beacon.getUrl();
									AMUrl redirUrl = HttpUtils.constructUrlFromHostRelativePath(beaconUrl, locationUriString);
									result.redirectUrl = redirUrl.getCanonicalUrlStr();
								}
								else
									result.redirectUrl = locationUriString;
							}
							result.success = true;
						}
						else if (statusCode >= 401 && statusCode <= 403 || statusCode >= 200 && statusCode < 300)
						{
							result.success = true;
						}
					}
				}
				catch(Exception e)
				{
					AuthUtils.logDebug("Caught exception " + e.toString() + 
							" during beacon lookup for " + beacon.getUrl().getCanonicalUrlStr());
					result.exception = e;
				}
			}
		});
		thread.start();
		
		try
		{
			// Waits at most timeoutMillis for the worker; a value of 0 makes join wait with no
			// limit.
			thread.join(timeoutMillis);
			if(thread.isAlive())
			{
				AuthUtils.logDebug("Beacon lookup for " + beacon.getUrl().getCanonicalUrlStr() + " timed out." +
						"Aborting operation");
				// abort() releases the blocked execute() call, which an interrupt alone may not do
				// for socket I/O.
				head.abort();
				thread.interrupt();
				result.success = false;
				result.exception = new TimeoutException();
			}
		}
		catch(InterruptedException ie)
		{
			// Reached when this waiting thread is interrupted, as when determineLocation cancels
			// pending futures; the result then fails with no exception set.
			AuthUtils.logDebug("Caught InterruptedException while waiting to join on network thread");
			result.success = false;
		}
		return result;
	}
}
