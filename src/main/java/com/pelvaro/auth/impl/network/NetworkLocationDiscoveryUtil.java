/*
 * Decides whether the device is inside or outside a network by probing configured internal and
 * external beacons. getLocation first checks connectivity, then uses timed DNS lookups to learn
 * whether any internal beacon host genuinely resolves. If none does, only external beacons are
 * probed; otherwise internal beacons are probed over HTTP, and external ones only when that yields
 * no answer. Probes run in parallel on a four-thread pool through a completion service, and their
 * outcomes reduce to Found, PayWall or Unknown before Found is mapped to Inside or Outside. The
 * pool is shut down after a probing run.
 */
package com.pelvaro.auth.impl.network;

import network.location.PermissiveTrustManager;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.Utils;

import java.net.InetAddress;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

/**
 * Determines the network location of the device by testing the reachability
 * of the configured internal and external beacons.
 */
public class NetworkLocationDiscoveryUtil 
{
	/**
	 * Up to four beacon probes run at once; further submissions wait in the pool's queue.
	 */
	private static final int THREAD_COUNT = 4;
	/**
	 * Prefixed to a beacon host to form a name that should not exist; if it resolves anyway, the
	 * resolver answers every name, and a resolved beacon host proves nothing.
	 */
	private static final String NonExistentSubdomain = "NonExistingSubDomain6a1e1a4c.";

	private ExecutorService m_executor;

	/**
	 * Constructor.
	 */
	public NetworkLocationDiscoveryUtil()
	{
		m_executor = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	/**
	 * Timeouts are milliseconds per beacon. NoSuchAlgorithmException and KeyStoreException from
	 * client creation are caught and leave the result Unknown. When only one list is configured,
	 * the answer comes from configuration alone, with no network I/O.
	 */
	public NetworkLocation getLocation(
			Context appContext,
			AMClientDependencies clientDependencies,
			OperationCanceller cancelState,
			ArrayList<BeaconInfo> internalList,
			int internalTimeout,
			ArrayList<BeaconInfo> externalList,
			int externalTimeout) throws AuthManException
	{
		Utils.amLog("NetworkLocationDiscoveryUtil.getLocation starts");
		if (cancelState == null)
		{
			// Replacing a null canceller with one that never cancels lets the rest of the code
			// call isCancelled() without null checks.
			cancelState = new OperationCanceller()
			{
				@Override
				public boolean isCancelled()
				{
					return false;
				}
			};
		}
		NetworkLocation result = NetworkLocation.Unknown;
		boolean bExternalListConfigured = false;
		boolean bInternalListConfigured = false;

		if (externalList != null && !externalList.isEmpty())
			bExternalListConfigured = true;

		if (internalList != null && !internalList.isEmpty())
			bInternalListConfigured = true;

		Utils.amLog("bExternalListConfigured(%s) bInternalListConfigured(%s)", bExternalListConfigured,bInternalListConfigured);

		// Probing is only needed when both lists exist; otherwise whichever list exists decides
		// the location directly.
		if (bExternalListConfigured && bInternalListConfigured) 
		{
			boolean isNetworkAvailable = true;

			// With a null context the connectivity check is skipped and the network is assumed to
			// be available.
			if(appContext != null){
				isNetworkAvailable = ConnectivityUtils.isOnline(appContext);
			}

			// When offline, the result stays Unknown.
			if(isNetworkAvailable)
			{
				Utils.amLog("Network is available");
				try
				{
					HttpClient httpClient = createHttpClientWhichAcceptsAllCerts(clientDependencies);
					// The DNS pre-check uses the internal timeout; if no internal host resolves
					// genuinely, probing the internal beacons over HTTP is skipped.
					if (canBeInside(cancelState, internalList, internalTimeout) == false)
					{
						Utils.amLog("Location cannot be inside.");
						NetworkLocation loc = processBeaconForNetworkLocation(cancelState, httpClient, externalList, externalTimeout);
						Utils.amLog("Location for external list was %s ", loc);
						// Only Found is translated to Outside; PayWall and Unknown are passed
						// through unchanged.
						if (loc == NetworkLocation.Found)
						{
							Utils.amLog("Location Found for external List so Outside.");
							loc = NetworkLocation.Outside;
						}
						result = loc;
					}
					else
					{
						NetworkLocation loc = processBeaconForNetworkLocation(cancelState, httpClient, internalList, internalTimeout);
						Utils.amLog("Location for internal list was %s ", loc);
						if (loc == NetworkLocation.Found)
						{
							Utils.amLog("Location Found for internal list so Inside.");
							result = NetworkLocation.Inside;
						}
						else if (!cancelState.isCancelled())
						{
							// Internal probing gave PayWall or Unknown, so the external list
							// decides; if the operation was cancelled, the result stays Unknown.
							loc = processBeaconForNetworkLocation(cancelState, httpClient, externalList, externalTimeout);
							Utils.amLog("Location for external list was %s ", loc);
							if (loc == NetworkLocation.Found)
							{
								Utils.amLog("Location Found for external list so Outside.");
								loc = NetworkLocation.Outside;
							}
							result = loc;
						}
					}
				}
				catch (NoSuchAlgorithmException e) 
				{
					e.printStackTrace();
				} 
				catch (KeyStoreException e) 
				{
					e.printStackTrace();
				}
				// shutdownNow interrupts any probes still running, and the pool then rejects new
				// tasks, so a later getLocation on this instance cannot probe. It is not reached
				// on the offline or single-list paths.
				m_executor.shutdownNow();
			}
		}
		else if (bInternalListConfigured)
		{
			result = NetworkLocation.Inside;
			Utils.amLog("bInternalListConfigured is true so location is %s", result);
		}
		else if (bExternalListConfigured)
		{
			result = NetworkLocation.Outside;
			Utils.amLog("bExternalListConfigured is true so location is %s", result);
		}
		else
		{
			// Having no beacons at all is treated the same as being outside.
			result = NetworkLocation.Outside;
			Utils.amLog("No beacons configured so location is %s", result);
		}

		Utils.amLog("Location being returned is %s.", result);
		return result;
	}

	/**
	 * Creates an http client that accepts any server certificate, so that beacons
	 * can be probed regardless of how their certificates are issued.
	 */
	private HttpClient createHttpClientWhichAcceptsAllCerts(AMClientDependencies dependencies) throws NoSuchAlgorithmException, KeyStoreException, AuthManException {

		// Connection and read timeouts come from Constants; the trust manager accepts any server
		// certificate, and the remaining arguments are passed as null or false.
		HttpClient client = dependencies.createHttpClient(PermissiveTrustManager.getInstance(), 
				null, 
				Constants.DEFAULT_HTTP_CONNECTION_TIMEOUT, 
				Constants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT, 
				false, 
				false, 
				false, 
				null, 
				null);
		return client;
	}

	/**
	 * True once any internal beacon host resolves and that address is not explained by a wildcard
	 * resolver. Example: the host resolves to address A. If the prefixed name also gives A, this
	 * counts as a false positive and the loop moves on; if it gives B, or fails to resolve, the
	 * result is true. Each beacon may cost two DNS waits of up to the timeout each.
	 */
	private boolean canBeInside(OperationCanceller cancelState, ArrayList<BeaconInfo> internalBeacons, int timeout)
	{
		boolean bCanBeInside = false;

		for (BeaconInfo beacon : internalBeacons) 
		{
			if (!cancelState.isCancelled())
			{
				// The flag is tested at the top of the next iteration, so the loop ends right
				// after the beacon that set it.
				if (bCanBeInside == true) {
					break; // carry on to beacon check.
				}

				String host = beacon.getUrl().getHost();
				TimedDnsLookup dnsLookup = new TimedDnsLookup();
				InetAddress hostAddress = dnsLookup.resolveServerAddressWithTimeout(host, timeout);
				
				if (hostAddress != null && !cancelState.isCancelled()) 
				{
					//check for openDNS
					TimedDnsLookup dnssubdomainLookup = new TimedDnsLookup();
					// Reuses the internal timeout for the second lookup.
					InetAddress subDomainAddress = dnssubdomainLookup.resolveServerAddressWithTimeout(NonExistentSubdomain+host,timeout);
					
					if(subDomainAddress != null){
						if(hostAddress.equals(subDomainAddress) == false)
						{
							// nonexisting subdomain resolved, but addresses are different from beacon address.
							logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are different from beacon address.");	
							bCanBeInside = true;
						}
						else
							logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are the same with beacon address. This is false-positive case.");
					}
					else
					{
						//this is regular case
						logDebug("Nonexistent can't be resolved. This is not an OpenDNS case.");	
						bCanBeInside = true;
					}
				}
			}
		}

		Utils.amLog("canBeInside returns %s", bCanBeInside);
		return bCanBeInside;
	}

	/**
	 * Submits one probe per beacon and gathers the results as they complete. The first plain
	 * success stops the gathering. Outcomes: Unknown if all failed, nothing succeeded, or the
	 * operation was cancelled; PayWall if every beacon redirected to one identical URL; Found
	 * otherwise.
	 */
	private NetworkLocation processBeaconForNetworkLocation(
			OperationCanceller cancelState, 
			HttpClient httpClient, 
			ArrayList<BeaconInfo> beaconList,
			int lookUpTimeout) 
	{
		NetworkLocation retLocation = NetworkLocation.Unknown;

		HashMap<BeaconInfo, Integer> statusSuccessMap = new HashMap<BeaconInfo, Integer>();
		HashMap<BeaconInfo, String> redirectMap = new HashMap<BeaconInfo, String>();
		HashMap<BeaconInfo, Exception> failureMap = new HashMap<BeaconInfo, Exception>();

		ArrayList<Future<SingleBeaconResult>> futures = new ArrayList<Future<SingleBeaconResult>>();
		// take() hands back futures in completion order, not submission order.
		CompletionService<SingleBeaconResult> ecs = new ExecutorCompletionService<SingleBeaconResult>(m_executor);

		for (BeaconInfo beaconInstance : beaconList) 
		{
			logDebug("Examining beacon " + beaconInstance.getUrl().getCanonicalUrlStr());

			BeaconLocationDiscoverer detector = new BeaconLocationDiscoverer(httpClient, beaconInstance, lookUpTimeout);
			futures.add(ecs.submit(detector));
		}

		// One take() per submitted task; each take() blocks until another probe finishes.
		for (int i = 0; i < beaconList.size(); i++) 
		{
			if (cancelState.isCancelled())
			{
				break;
			}
			try 
			{
				logDebug("Getting beacon result");
				Future<SingleBeaconResult> future = ecs.take();
				SingleBeaconResult result = future.get();

				if (result != null) 
				{
					// A probe counts as successful only with bStatus set and no exception
					// attached.
					if (result.bStatus && result.e == null) 
					{
						// A success without a redirect is decisive: every future is cancelled,
						// including finished ones, where cancelling has no effect.
						if (TextUtils.isEmpty(result.redirectLocation)) // Non-redirectional status code 
						{
							statusSuccessMap.put(result.beacon, result.statusCode);
							logDebug("Received single successful lookup for " + result.beacon.getUrl().getCanonicalUrlStr() + " cancelling other lookups");
							for (Future<SingleBeaconResult> f : futures) 
							{
								f.cancel(true);
							}
							break;
						} 
						else 
						{
							logDebug("redirect detected to " +  result.redirectLocation + " for " + result.beacon.getUrl().getCanonicalUrlStr());
							redirectMap.put(result.beacon, result.redirectLocation);
						}
					} 
					else 
					{
						// Covers both probes that threw and probes that completed with a status
						// counting as unreachable.
						String error = "Beacon lookup for " + result.beacon.getUrl().getCanonicalUrlStr() + " failed with exception " + (result.e == null ? " no exception" : result.e.toString());
						logError(error);
						failureMap.put(result.beacon, result.e);
					}
				}
			} 
			catch (ExecutionException e) 
			{
				logDebug("Caught " + e.toString());
			} 
			catch (InterruptedException e) 
			{
				logDebug("Caught " + e.toString());
			}
		}

		// Once cancelled, no verdict is drawn and Unknown is returned.
		if (!cancelState.isCancelled()) 
		{
			logDebug("Completed beacon lookups - examing results...");
			// Counts are compared with the list size, so a loop that ended early on success never
			// matches this branch.
			if (failureMap.size() == beaconList.size()) 
			{
				logDebug("All beacon queries returned failures");
				retLocation = NetworkLocation.Unknown;
			} 
			else if (redirectMap.size() == beaconList.size()) 
			{
				// The first beacon's target is the reference value. Example: two beacons that both
				// redirect to one login URL give PayWall, while two different targets give Found.
				String redirect = redirectMap.get(beaconList.get(0));
				boolean bAllRedirectsAreToSameURL = false;
				Set<Map.Entry<BeaconInfo, String>> entrySet = redirectMap.entrySet();
				for (Map.Entry<BeaconInfo, String> entry : entrySet) 
				{
					if (!entry.getValue().equals(redirect)) {
						bAllRedirectsAreToSameURL = false;
						break;
					} 
					else 
					{
						bAllRedirectsAreToSameURL = true;
					}
				}
				if (bAllRedirectsAreToSameURL) 
				{
					logDebug("All redirects went to the same location - assuming that this is a paywall");
					retLocation = NetworkLocation.PayWall;
				} 
				else 
				{
					logDebug("Some redirects were found but others succeeded - successfully determined location");
					retLocation = NetworkLocation.Found;
				}
			} 
			else if (statusSuccessMap.isEmpty() && redirectMap.isEmpty() ) 
			{
				// Reached when no lookup succeeded or redirected and not every beacon was recorded
				// as failed, for instance when a task threw; the result stays Unknown.
				logDebug("No lookups were successful - failed");
			} 
			else 
			{
				// Covers a plain success, or a mix of redirects with other outcomes.
				logDebug("At least one lookup succeeded or was redirected - success");
				retLocation = NetworkLocation.Found;
			}

		}

		return retLocation;
	}


	private static void logDebug(String s) 
	{
		Utils.amLog(s);
	}

	private static void logError(String s) 
	{
		Utils.amLog(s);
	}
}
