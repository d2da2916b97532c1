/*
 * Callback contract for a SAML token fetch with three outcomes: success with a result URI and the
 * filled result, failure with the result, or cancellation. Each outcome also passes the profile
 * data back.
 */
package com.pelvaro.client.deliveryservices.dataservices.asynctasks;

import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

public interface DataSAMLtokenGetTaskCallback
{
  public void onDataSAMLtokenGetTaskSucceeded(String resultUri, DataSAMLtokenGetTaskResult result, ProfileData userParams);
  public void onDataSAMLtokenGetTaskFailed(DataSAMLtokenGetTaskResult result, ProfileData userParams);
  public void onDataSAMLtokenGetTaskCancelled(ProfileData userParams);
}
