/*
 * Decides whether the device is inside, outside, behind a paywall or of unknown location by
 * probing two beacon lists. getLocation first runs a DNS check with canBeInside. If an inside
 * beacon host resolves to a real answer, determineLocation probes the inside list over HTTP and,
 * failing a Found, the outside list; otherwise it goes straight to the outside list.
 * determineLocation runs one BeaconLookupTask per beacon on the instance's four-thread pool and
 * reduces their results to one NetworkLocation. The pool is shut down at the end of the probing
 * path, so an instance serves one probing call.
 */
package network.location;

import citrix.auth.api.AuthService;
import citrix.auth.api.CancellationToken;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;

public class NetworkLocationDiscoverer
{
	/**
	 * At most four beacon probes run at once and the rest queue; each probe also starts its own
	 * network thread.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(4);

	private static void logDebug(String msg)
	{
		AuthUtils.logDebug(msg);
	}
	
	private static void logMessage(String msg)
	{
		AuthUtils.logDebug(msg);
	}
	
	/**
	 * Builds the client with the platform default X509 trust manager; the remaining positional
	 * arguments go to the auth service unchanged.
	 */
	private HttpClient createHttpClient(AuthService authDependencies) throws NoSuchAlgorithmException, KeyStoreException
	{
		return authDependencies.createHttpClient(getDefaultTrustManager(), 
				null, 10000, 60000, false, false, false, null, null);
	}

	/**
	 * Initialising with a null KeyStore makes the factory use the system default trust store. The
	 * first X509TrustManager offered is returned, and having none is reported as KeyStoreException
	 * so callers handle a single exception type.
	 */
	private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
	
	// Returns: true if the location can be inside
	private boolean canBeInside(CancellationToken ct, ArrayList bl, int timeoutMillis)
	{
		// A beacon host that resolves means the location can be inside, unless a nonexistent
		// subdomain of it resolves to the same address (a DNS service answering every name).
		boolean retVal = false;
		// Beacons are tried in list order until one passes, the token is cancelled or the list
		// ends. Each beacon can cost two lookups of up to timeoutMillis each: three failing
		// beacons at 5000 ms take up to 30 s.
		for (Iterator iterator = bl.iterator(); iterator.hasNext() && !ct.isCancelled() && retVal == false; ) 
		{
			BeaconInfo beacon = (BeaconInfo) iterator.next();
			String hostname = beacon.getUrl().getHost();
			InetAddress beaconInetAddr = new DnsResolver().resolve(hostname, timeoutMillis);
			// An address that arrives after cancellation is ignored.
			if(beaconInetAddr != null && !ct.isCancelled())
			{
				InetAddress nonexistentDomainInetAddr = new DnsResolver().resolve("NonExistingSubDomain6a1e1a4c." + hostname, timeoutMillis);
				// Three outcomes: the probe name fails or resolves to a different address, and the
				// beacon counts as passed; or it resolves to the beacon's own address, and the
				// beacon is skipped.
				if(nonexistentDomainInetAddr != null)
				{
					if(beaconInetAddr.equals(nonexistentDomainInetAddr)) {		
						// this is an OpenDNS case and false positive so we should not claim that it's inside still.
						logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are the same with beacon address. This is false-positive case.");
						// Skips setting retVal, so the loop moves on to the next beacon.
						continue;
					} else
						logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are different from beacon address.");
				} else {
					logDebug("Nonexistent can't be resolved. This is not an OpenDNS case.");
				}
				retVal = true;
			}
		}
		
		AuthUtils.logDebugFormatted("canBeInside returns %s", retVal);
		return retVal;
	}

	/**
	 * Probes every beacon in parallel and reduces the outcomes. A cancelled token or failure of
	 * every lookup gives Unknown. Redirects from every beacon to one URL give PayWall. Any other
	 * mix that includes a success or a redirect gives Found. The list is expected to be non-empty,
	 * which getLocation ensures.
	 */
	private NetworkLocation determineLocation(CancellationToken cancellationToken, HttpClient httpClient, ArrayList beaconList, int timeoutMillis)
	{
		NetworkLocation result = NetworkLocation.Unknown;

		HashMap<BeaconInfo, Integer> lookupResults = new HashMap<BeaconInfo, Integer>();
		HashMap<BeaconInfo, String> lookupRedirects = new HashMap<BeaconInfo, String>();
		HashMap<BeaconInfo, Exception> lookupExceptions = new HashMap<BeaconInfo, Exception>();
		ArrayList<Future<BeaconResult>> taskList = new ArrayList<Future<BeaconResult>>();

		CompletionService<BeaconResult> ecs = 
				new ExecutorCompletionService<BeaconResult>(executor);
		for(Object o : beaconList)
		{
			BeaconInfo b = (BeaconInfo)o;
			logDebug("Examining beacon " + b.getUrl().getCanonicalUrlStr());
			Future<BeaconResult> task = ecs.submit(new BeaconLookupTask(httpClient, b, timeoutMillis));
			taskList.add(task);
		}
		
		// Results arrive in completion order, one take per submitted beacon. The token is checked
		// only between results, because take() blocks until some task finishes.
		for(int i=0; i<beaconList.size() && !cancellationToken.isCancelled(); ++i)
		{
			try
			{
				logDebug("Getting beacon result");
				// take() returns an already finished future, so get() does not block; a task that
				// threw surfaces as ExecutionException and lands in no map.
				BeaconResult br = ecs.take().get();
				if(br != null) {
					// Non-success codes such as 404, timeouts and request exceptions all land
					// here; the stored exception is null when only success was false.
					if(!br.success || br.exception != null) {
						logMessage("Beacon lookup for " + br.beacon.getUrl().getCanonicalUrlStr() + " failed with exception " + (br.exception == null? " no exception":br.exception.toString()));
						lookupExceptions.put(br.beacon, br.exception);
					} else {
						// A 3xx response without a Location header also has an empty redirect, so
						// it ends the search like a 2xx.
						if(TextUtils.isEmpty(br.redirectUrl)) {
								lookupResults.put(br.beacon, br.statusCode);
								// cancel other lookups
								logDebug("Received single successful lookup for " + br.beacon.getUrl().getCanonicalUrlStr() +
										" cancelling other lookups");
							// Results of the other tasks are never taken after the break.
							// Cancelling interrupts their pool threads and ends their waits early.
							for(Future f : taskList)
							{
								f.cancel(true);
							}
							break;
						} else {
							// redirect. maybe it's paywall
							logDebug("redirect detected to " + br.redirectUrl + " for " + br.beacon.getUrl().getCanonicalUrlStr());
							lookupRedirects.put(br.beacon, br.redirectUrl);
						}
					}
				}
			}
			catch(ExecutionException ee)
			{
				logDebug("Caught " + ee.toString());
			}
			catch(InterruptedException ie)
			{
				logDebug("Caught " + ie.toString());
			}
		}

		if(!cancellationToken.isCancelled())
		{
			logDebug("Completed beacon lookups - examing results...");
			// Example: two beacons that both time out leave two entries here and give Unknown.
			if(lookupExceptions.size() == beaconList.size())
			{
				result = NetworkLocation.Unknown;
				logDebug("All beacon queries returned failures");
			}
			else {
				// Needs every beacon to have redirected; an early break on a plain success always
				// leaves fewer redirect entries, so that case skips this branch.
				if (lookupRedirects.size() == beaconList.size()) {
	        // All the redirects went to same place?
	        boolean bRedirectSameLocation = false;
	        // Every redirect is compared with the first beacon's, and any mismatch stops with
	        // false. Example: three beacons all sent to one login URL give PayWall, while one sent
	        // elsewhere gives Found.
	        String lastRedirectUrl = lookupRedirects.get(beaconList.get(0));
	        Iterator<Map.Entry<BeaconInfo, String>> it = lookupRedirects.entrySet().iterator();
	        while (it.hasNext())
	        {
	          Map.Entry<BeaconInfo, String> pairs = it.next();
	          if(pairs.getValue().equals(lastRedirectUrl))
	            bRedirectSameLocation = true;
	          else {
	            bRedirectSameLocation = false;
	            break;
	          }
	        }
	        
	        if (bRedirectSameLocation == true) {
	          // all redirect to same place. Maybe a paywall?
	          logDebug("All redirects went to the same location - assuming that this is a paywall");
	          result = NetworkLocation.PayWall;
	        }
	        else {
	          logDebug("Some redirects were found but others succeeded - successfully determined location");
	          result = NetworkLocation.Found;
	        }
				} else {
					// Both maps are empty only when some results were lost to ExecutionException
					// or InterruptedException, which fill no map. Otherwise even one redirect
					// beside failures, such as one redirect and one timeout, gives Found.
					if (lookupResults.isEmpty() && lookupRedirects.isEmpty())
			      logDebug("No lookups were successful - failed");
			  else
					{
			      logDebug("At least one lookup succeeded or was redirected - success"); 
			      result = NetworkLocation.Found;
			  }
				}
			}
		}

		return result;
	}

	/**
	 * A null token is replaced by one that never cancels. Only with both lists non-empty is
	 * anything probed. There, a Found from the inside list becomes Inside and a Found from the
	 * outside list becomes Outside, while PayWall and Unknown pass through. With one list or none,
	 * the answer comes from configuration alone without network traffic.
	 */
	public NetworkLocation getLocation(Context context, AuthService dependencies, CancellationToken cancellationToken, ArrayList insideBeaconList,  int insiderBeaconListtimeout, ArrayList outsideBeaconList, int outsideBeaconListNetworkTimeout)
	{
		AuthUtils.logDebug("NetworkLocationDiscoveryUtil.getLocation starts");

		if(cancellationToken == null)
		{	
			cancellationToken = new CancellationToken()
			{
				@Override
				public boolean isCancelled()
				{
					return false;
				}				
			};
		}
		
		NetworkLocation result = NetworkLocation.Unknown;

		boolean bExternalListConfigured = outsideBeaconList != null && !outsideBeaconList.isEmpty();
		boolean bInternalListConfigured = insideBeaconList != null && !insideBeaconList.isEmpty();
		AuthUtils.logDebugFormatted ("bExternalListConfigured(%s) bInternalListConfigured(%s)", bExternalListConfigured, bInternalListConfigured);
		
		if(bExternalListConfigured && bInternalListConfigured)
		{
			// A null context skips the connectivity check and probes anyway; with no network, the
			// result stays Unknown.
			if(context == null || NetworkUtil.isNetworkConnecting(context))
			{
				AuthUtils.logDebug("Network is available");
  			try
  			{
  				HttpClient httpClient = createHttpClient(dependencies);
  
  				// When no inside beacon resolves meaningfully, the HTTP probes of the inside list
  				// are skipped entirely.
  				if(!canBeInside(cancellationToken, insideBeaconList, insiderBeaconListtimeout))
  				{
						AuthUtils.logDebug("Location cannot be inside.");
  					// can't be inside so check the external list

  					result = determineLocation(cancellationToken, httpClient, outsideBeaconList, outsideBeaconListNetworkTimeout);
  					AuthUtils.logDebugFormatted("Location for external list was %s ", result);

  					// Only Found is converted; PayWall and Unknown from the outside list are
  					// returned as they are.
  					if(result == NetworkLocation.Found)
  					{
  						AuthUtils.logDebug("Location Found for external List so Outside.");
  						result = NetworkLocation.Outside;
  					}
  				}
  				else
  				{
  					// check the internal list
  					
  					NetworkLocation internalResult = determineLocation(cancellationToken, httpClient, insideBeaconList, insiderBeaconListtimeout);
  					AuthUtils.logDebugFormatted("Location for internal list was %s ", internalResult);
  					
  					if(internalResult == NetworkLocation.Found)
  					{
  						AuthUtils.logDebug("Location Found for internal list so Inside.");
  						result = NetworkLocation.Inside;
  					}
  					else if(!cancellationToken.isCancelled())
  					{
  						// check the external list
  						
  						result = determineLocation(cancellationToken, httpClient, outsideBeaconList, outsideBeaconListNetworkTimeout);
      					AuthUtils.logDebugFormatted("Location for external list was %s ", result);
  						
  						if(result == NetworkLocation.Found)
  						{
  							AuthUtils.logDebug("Location Found for external list so Outside.");
  							result = NetworkLocation.Outside;
  						}
  					}
  				}
  			}
			catch (NoSuchAlgorithmException e)
			{
				// Only createHttpClient throws these, and it runs first, so the result stays
				// Unknown.
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
  			
  			// Interrupts any running lookups, and later submissions to this pool are rejected,
  			// hence one probing call per instance.
  			executor.shutdownNow();
  			}

		}
		else if(bInternalListConfigured)
		{
			result = NetworkLocation.Inside;
			AuthUtils.logDebugFormatted("bInternalListConfigured is true so location is %s", result);
		}
		else if(bExternalListConfigured)
		{
			result = NetworkLocation.Outside;
			AuthUtils.logDebugFormatted("bExternalListConfigured is true so location is %s", result);
		}
		else
		{
			// With no beacons at all, Outside is returned.
			result = NetworkLocation.Outside;
			AuthUtils.logDebugFormatted("No beacons configured so location is %s", result);
		}

		AuthUtils.logDebugFormatted("Location being returned is %s.", result);
		
		return result;
	}
}
