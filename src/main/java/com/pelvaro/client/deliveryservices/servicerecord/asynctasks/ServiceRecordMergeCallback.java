/*
 * Callback for a store merge task, given the same ProfileData whether the merge completes or is
 * cancelled.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks;

import com.pelvaro.client.pnagent.profiledata.ProfileData;

public interface ServiceRecordMergeCallback
{
  void onServiceRecordMergeCompleted(ProfileData profileData);
  void onServiceRecordMergeCancelled(ProfileData profileData);
}
