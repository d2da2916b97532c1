package com.pelvaro.client.authmanager.networklocation;

import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.net.InetAddress;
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

class NetworkLocationDiscoveryTask extends IAsyncTask.DefaultDelegate <NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult>{

	private static final String TAG = "NetworkLocationDiscoveryTask";	
    
    private NetworkLocationDiscovery.NetworkLocationCallback m_completionCallback;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;   
    private Object m_syncObjWorkerMgr;
    private static final int THREAD_COUNT = 4;
    private ExecutorService m_executor;
    private ProfileData m_profileData;       
    
    private static final String NonExistentSubdomain = "NonExistingSubDomxin6a1e1a4c.";   
        
    public NetworkLocationDiscoveryTask(AsyncTaskEventSinks.UIEventSink callback, NetworkLocationDiscovery.NetworkLocationCallback completionCallback, ProfileData profileData)
    {
        this.m_completionCallback = completionCallback;
        this.m_uiCallback = callback;        
        this.m_syncObjWorkerMgr = new Object();
        m_executor = Executors.newFixedThreadPool(THREAD_COUNT);
        this.m_profileData = profileData;
    }
        
    @Override
    public void onPreExecute(final IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> task)
    {
    	Log.d(TAG, "onPreExecute");        
		final IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> asyncTask = task;
	    	
    	if(m_uiCallback != null)
    	{
	                            
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
	            public void onCancelled() {
	            	asyncTask.cancel(true);
        			synchronized(m_syncObjWorkerMgr)
        	    	{
                    if(m_executor != null)
                    {	                    	
                    	m_executor.shutdownNow();
                    }
        	    	}   
	            	m_completionCallback.onLocationDetectionCancelled(m_profileData);
	            }
	        }, true); 	        
    	}
    }

    @Override
    public NetworkLocationDiscoveryResult doInBackground(IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> task, NetworkLocationDiscoveryParams... paramsArray)
    {
    	long start = System.currentTimeMillis();
    	Log.d(TAG, "doInBackground entry");
        NetworkLocationDiscoveryResult result = new NetworkLocationDiscoveryResult();           
        NetworkLocationDiscoveryParams params = (NetworkLocationDiscoveryParams)paramsArray[0];
        result.previousLocation = params.currentLocation;                
        HttpClient httpClient = HttpClientHelper.createHttpClient(10000 , 60000, null, HttpClientHelper.AcceptAllTrustManager);
        
        if (!canBeInside(task, params.internalList, params.internalTimeout))
		{
		 // Even none of the internal beacons was accessible - it is not possible that client is inside the NW   
         NetworkLocationDiscoveryResult.NetworkLocation loc = processBeaconForNetworkLocation(task, httpClient, params.externalList, params.externalTimeout);                        
         result.newLocation = (loc==NetworkLocationDiscoveryResult.NetworkLocation.Found) ? NetworkLocationDiscoveryResult.NetworkLocation.Outside : loc;         
		}        
		else
		{        	
			//Some of the internal beacons were available - it is possible that we are inside the network.          	       		                                         
	        NetworkLocationDiscoveryResult.NetworkLocation loc1 = processBeaconForNetworkLocation(task, httpClient, params.internalList, params.internalTimeout);
	        if (loc1 == NetworkLocationDiscoveryResult.NetworkLocation.Found)
	        {
	        	// We know for sure that we are inside the network
	            result.newLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;                        	        		            
	        }	        
            else if (!task.isCancelled())
            {
            	NetworkLocationDiscoveryResult.NetworkLocation loc2 = processBeaconForNetworkLocation(task, httpClient, params.externalList, params.externalTimeout);
                
                // Reaching an external beacon means we are outside the network
            	result.newLocation = (loc2 == NetworkLocationDiscoveryResult.NetworkLocation.Found) ? NetworkLocationDiscoveryResult.NetworkLocation.Outside : loc2;
            }                       
		}
        
        Log.d(TAG, "doInBackground complete time = " +  (System.currentTimeMillis() - start) + " ms");
        m_executor.shutdownNow();
        return result;
    }

    private boolean canBeInside(IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> task, ArrayList<Beacon> internalBeacons, int timeout)
    {

    	boolean bCanBeInside = false;
        for(Beacon beacon : internalBeacons)
        {
            // OpenDns use-case: During the "false positive" lookup the DNS can't find the address.
            // OpenDns as the solution for this situation returns the specially selected address for try to intercept connection to this page.
            // We use this address for our needs - to determine if we have OpenDns redirection with false positive or not
            /// First query a beacon's host
            /// Second trying to query a non existent subdomain of the beacon's host
            /// If both queries were successfully resolved and the address of beacon's host is the same as NonExistingSubDomain's address, 
            /// then it is OpenDns case.

        	 if (task.isCancelled())
				break;
        	 if(bCanBeInside)
        		 break;
            String host = beacon.url.getHost();
            
            final String finalHost = host;
            InetAddress hostAddress = new TimedDnsLookup().resolveServerAddressWithTimeout(finalHost,timeout);

            if (hostAddress == null)
                continue;            
                        
            if (task.isCancelled())
				break;
            
            final String finalNonExistentHost = NonExistentSubdomain + host;
            InetAddress nonExistenceSubdomainAddress = new TimedDnsLookup().resolveServerAddressWithTimeout(finalNonExistentHost,timeout);
                
            if (nonExistenceSubdomainAddress != null)
            {
                // Both DNS queries are resolved
                // We need to check whether the addresses are the same for detecting the OpenDNS use-case
                if (!hostAddress.equals(nonExistenceSubdomainAddress))
                {
                    // Internal addresses of beacons are resolved and DNS are not returned false positive, then we pass.
                    Log.d(TAG, "OpenDNS case: nonexistent subdomain resolved, but addresses are different from beacon address.");
                    bCanBeInside = true;                    
                }
                else
                {                        	
                    Log.d(TAG, "OpenDNS case: nonexistent subdomain resolved, but addresses are the same with beacon address. This is false-positive case.");
                }
            }
            else
            {
                Log.d(TAG, "Nonexistent can't be resolved. This is not an OpenDNS case.");
                bCanBeInside = true;                
            }
        }
        return bCanBeInside;
        
    }

    /// <returns>Found if any beacon lookup succeeded or was redirected, PayWall if all beacons redirected
    /// to the same location, Unknown if cancelled, all lookups failed or no beacons available</returns>
    private NetworkLocationDiscoveryResult.NetworkLocation processBeaconForNetworkLocation(IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> task, HttpClient httpClient, ArrayList<Beacon> beaconList , int lookUpTimeout)
    {
    	NetworkLocationDiscoveryResult.NetworkLocation retLocation = NetworkLocationDiscoveryResult.NetworkLocation.Unknown;
        // Keep track of beacon lookups to determine if they were successful. True indicates success
    	HashMap<Beacon, Integer> statusSuccessMap = new HashMap<Beacon, Integer>();

        // Keep track of beacon lookups to determine if any redirected. If the location was succesfully found no need to check.
        HashMap<Beacon, String> redirectMap = new HashMap<Beacon, String>();
        HashMap<Beacon, Exception> failureMap = new HashMap<Beacon, Exception>();
        
        ArrayList<Future<SingleBeaconResult>> futures = new ArrayList<Future<SingleBeaconResult>>();
        CompletionService<SingleBeaconResult> ecs = new ExecutorCompletionService<SingleBeaconResult>(m_executor);
       
        for(Beacon beaconInstance : beaconList)
        {
            String locationStr = "Examining beacon " + beaconInstance.url.toExternalForm();
            Log.d(TAG, locationStr);

            BeaconLocationDiscoverer detector = new BeaconLocationDiscoverer(httpClient, beaconInstance, lookUpTimeout);
            futures.add(ecs.submit(detector)) ; 
        }
        for(int i=0;i<beaconList.size();i++)
        { 
            if(task.isCancelled())                
            	break;                
            try 
            {
            	Log.d(TAG, "Getting beacon result");
            	SingleBeaconResult result= ecs.take().get();
                if(result!=null)
                {
                    if(result.bStatus == true && result.e == null)
                    {
                        if(Util.isNullOrEmptyString(result.redirectLocation))
                        {
                            statusSuccessMap.put(result.beacon, result.statusCode);
                            Log.d(TAG, "Received single successful lookup for " + result.beacon.url.toExternalForm() + " cancelling other lookups");
                            		
                            for ( Future<SingleBeaconResult> f : futures )
                            { 
                            	f.cancel(true);	
                            }    

                            break; // once we have a single successful lookup no need to continue
                        }                        
                        else
                        {
                        	Log.d(TAG, "redirect detected to " + result.redirectLocation + " for " + result.beacon.url.toExternalForm());                            
                            redirectMap.put(result.beacon , result.redirectLocation);
                        }
                    }
                    else
                    {
                        // status==false || e != null
                        String error = "Beacon lookup for " + result.beacon.url.toExternalForm() + " failed with exception " + (result.e== null? " no exception" : result.e.toString());
                        Log.e(TAG, error);
                        failureMap.put(result.beacon, result.e); 
                    }
                }
            }
            catch (ExecutionException e) 
            {
            	Log.d(TAG, "Caught " +  e.toString());
            }
            catch (InterruptedException e) 
            {
            	Log.d(TAG, "Caught " +  e.toString());
            }
           
        } // for list of beacon count     
        

        if (!task.isCancelled())
        {
            // We have separate sets of successes, failures and redirects.
            Log.d(TAG, "Completed beacon lookups - examing results...");
            if (failureMap.size() == beaconList.size())
            {
                // not a single attempt succeeded - failed
                Log.d(TAG, "All beacon queries returned failures");

                retLocation = NetworkLocationDiscoveryResult.NetworkLocation.Unknown;
            }
            else if (redirectMap.size() == beaconList.size() && redirectMap.size() > 1)
            {
                // we have multiple redirects to some location. If they are all the same assume pay wall. Otherwise found.
                String redirect = redirectMap.get(beaconList.get(0)); 
                boolean bAllRedirectsAreToSameURL = false;
                
                Set<Map.Entry<Beacon, String>> entrySet = redirectMap.entrySet();
                for (Map.Entry<Beacon, String> entry : entrySet)
                {                     	
                	if( ! entry.getValue().equals(redirect))
                    {                    		
                		bAllRedirectsAreToSameURL = false;
						break;   
                        
                    }
                	else 
                		bAllRedirectsAreToSameURL = true;
                }
                                
                if (bAllRedirectsAreToSameURL)
                {
                    Log.d(TAG , "All redirects went to the same location - assuming that this is a paywall");
                    retLocation = NetworkLocationDiscoveryResult.NetworkLocation.PayWall;
                    return retLocation;
                }                
                else                 
                {
                	 Log.d(TAG , "Some redirects were found but others succeeded - successfully determined location");
                     retLocation = NetworkLocationDiscoveryResult.NetworkLocation.Found;
                     return retLocation;                	 
                }
                
            }
            else if (statusSuccessMap.isEmpty() && redirectMap.isEmpty())
            {
                Log.d(TAG, "No lookups were successful - failed");
            }
            else
            {
                Log.d(TAG, "At least one lookup succeeded or was redirected - success");
                retLocation = NetworkLocationDiscoveryResult.NetworkLocation.Found;
            }
        }
        
        return retLocation;

    }
    
    @Override
    public void onPostExecute(final IAsyncTask<NetworkLocationDiscoveryParams, Void, NetworkLocationDiscoveryResult> task, final NetworkLocationDiscoveryResult result)
    {
    	
    	if(result.newLocation == NetworkLocationDiscoveryResult.NetworkLocation.Unknown)
    		m_completionCallback.onLocationDetectionFailed(result, m_profileData);
    	else
    	m_completionCallback.onLocationDetectionSucceeded(result, m_profileData);
    }    
}
