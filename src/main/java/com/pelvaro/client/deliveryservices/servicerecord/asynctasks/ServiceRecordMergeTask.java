/*
 * Merges a parsed discovery document into the database as an IAsyncTask delegate. onPreExecute
 * registers a cancel hook with the UI sink. doInBackground copies device management endpoints out
 * of the EndpointParser and writes the first store into the profile's database row. onPostExecute
 * then reports completion. The ProfileData given at construction is shared by all three steps and
 * is what both callback methods receive.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks;

import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params.ServiceRecordMergeParams;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

public class ServiceRecordMergeTask extends IAsyncTask.DefaultDelegate<ServiceRecordMergeParams, Void, Void>
{
  private static final String TAG = "ServiceRecordMergeTask";
  
  private AsyncTaskEventSinks.UIEventSink m_uiCallback;
  private ServiceRecordMergeCallback m_callback;
  private ProfileData m_profileData;
  
  public ServiceRecordMergeTask(AsyncTaskEventSinks.UIEventSink uiCallback, ServiceRecordMergeCallback completionCallback, ProfileData profileData)
  {
    m_uiCallback = uiCallback;
    m_callback = completionCallback;
    m_profileData = profileData;
  }
  
  @Override
  public void onPreExecute(final IAsyncTask<ServiceRecordMergeParams, Void, Void> task)
  {
    Log.d(TAG, "onPreExecute");
    
    // The cancel hook both cancels the task and reports cancellation to the merge callback, so the
    // caller is told without waiting for the background work.
    m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
    {
      @Override
      public void onCancelled()
      {
        task.cancel(true);
        m_callback.onServiceRecordMergeCancelled(m_profileData);
      }}, true);
  }

  @Override
  public Void doInBackground(IAsyncTask<ServiceRecordMergeParams, Void, Void> task, ServiceRecordMergeParams... args)
  {
     long now = System.currentTimeMillis();
      
    Log.d(TAG, "doInBackground Entry");
    
    // Only the first params object is read, and only the first store of the parsed document is
    // merged below.
    ServiceRecordMergeParams params = args[0];
    
    EndpointParser endpointParser = params.endpointParser;
    DeviceManagementEndpoints dmEndPoints = new DeviceManagementEndpoints();
    dmEndPoints.deviceRegistrationServiceEndpoint = endpointParser.getDeviceRegistrationServiceEndpoint();
    dmEndPoints.policyServiceEndpoint = endpointParser.getDevicePolicyServiceEndpoint();
    dmEndPoints.staTicketServiceEndpoint = endpointParser.getSTATicketServiceEndpoint();
    dmEndPoints.keyManagementServiceEndpoint = endpointParser.getDeviceKeyManagementServiceEndpoint();
    dmEndPoints.sharefileTokenServiceEndpoint = endpointParser.getDeviceShareFileTokenServiceEndpoint();
    // When isEmpty returns false, the overload that also stores the endpoints is used and the
    // profile proxy is refreshed after the write.
    if (!dmEndPoints.isEmpty()) {
      StoreFrontUtilities.mergeStoreInformationIntoDatabase(params.db, 
        m_profileData.getProfileRowId(),
        dmEndPoints,
        params.serviceRecordParser.m_stores.get(0),
        params.source);
      
      m_profileData.getProfileProxy().refresh();
    }
    else {
      StoreFrontUtilities.mergeStoreInformationIntoDatabase(
          params.db, 
          m_profileData.getProfileRowId(), 
          params.serviceRecordParser.m_stores.get(0),
          params.source);
    }
    
    // The endpoints are added to the profile data on both branches, even when empty.
    StoreFrontUtilities.addDeviceMgmtEndpointsInfoToProfileData(m_profileData, dmEndPoints);
    
    
    // now is reused to hold the elapsed milliseconds.
    now = System.currentTimeMillis() - now;
    
    Log.d(TAG, "doInBackground time = " + now + "ms");
     return null;
  }

  @Override
  public void onPostExecute(IAsyncTask<ServiceRecordMergeParams, Void, Void> task, Void result)
  {
     // Completion carries no result value; the merge outcome lives only in the database and the
     // profile data.
     m_callback.onServiceRecordMergeCompleted(m_profileData);
  }
}
