/*
 * Groups the callback contracts through which the background tasks report back, with one nested
 * interface per kind of task. Every method receives the ProfileData the task ran for, so a
 * receiver can match the outcome to its profile. Five of the seven interfaces have separate
 * success, failure and cancellation methods. The password change interface merges success and
 * failure into one completion method. The startup interface merges failure and cancellation.
 */
package com.pelvaro.client.pnagent.asynctasks;

import com.pelvaro.client.deliveryservices.asynctasks.results.DSSTATicketResult;
import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupSmartcardInitializationTaskResult;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

/**
 * This interface defines callback interfaces through which the AsyncTasks report their outcome
 */
public interface AsyncTaskCallbackInterfaces
{
    public interface DownloadAndParseConfigXmlCallbacks
    {
        void onDownloadAndParseConfigXmlTaskSuccess(IConfigXmlParser configXmlParser, ProfileData profileData);

        /**
         * Failure still receives the parser, plus an AsyncTaskStatus value.
         */
        void onDownloadAndParseConfigXmlTaskFailure(IConfigXmlParser configXmlParser, AsyncTaskStatus status, ProfileData profileData);

        void onDownloadAndParseConfigXmlTaskCancelled(ProfileData profileData);
    }

    public interface DownloadAndParseAppListCallbacks
    {
        void onDownloadAndParseAppListSuccess(ProfileData profileData);

        void onDownloadAndParseAppListFailure(AsyncTaskStatus status, ProfileData profileData);

        void onDownloadAndParseAppListCancelled(ProfileData profileData);
    }

    public interface DownloadIcaFileAndLaunchEngineCallbacks
    {
        /**
         * Success passes an appUUID string, while failure passes only a status.
         */
        void onDownloadIcaFileAndLaunchEngineTaskSuccess(String appUUID, ProfileData profileData);

        void onDownloadIcaFileAndLaunchEngineTaskFailure(AsyncTaskStatus status, ProfileData profileData);

        void onDownloadIcaFileAndLaunchEngineTaskCancelled(ProfileData profileData);
    }


    public interface PasswordChangeCallbacks
    {
        /**
         * This one callback covers both outcomes, so the receiver must read taskResult to tell
         * success from failure.
         */
        void onPasswordChangeTaskComplete(PasswordChangeTaskResult taskResult, ProfileData profileData);

        void onPasswordChangeTaskCancelled(ProfileData profileData);
    }
    

    public interface StartupInitializationCallbacks
    {
        void onStartupInitializationTaskSuccess(StartupInitializationTaskResult taskResult, ProfileData profileData);

        /**
         * Failure and cancellation share this callback, and both deliver a taskResult.
         */
        void onStartupInitializationTaskFailureOrCancel(StartupInitializationTaskResult taskResult, ProfileData profileData);
    }

    public interface StartupSmartcardInitializationCallbacks 
    {
        void onStartupSmartcardInitializationTaskSuccess(StartupSmartcardInitializationTaskResult taskResult, ProfileData profileData);
        /**
         * Unlike the plain startup interface, the smartcard variant has a separate cancel
         * callback, which carries no result.
         */
        void onStartupSmartcardInitializationTaskCancel(ProfileData profileData);

        void onStartupSmartcardInitializationTaskFailure(StartupSmartcardInitializationTaskResult taskResult, ProfileData profileData);
    }

    public interface GetSTATokenCallbacks
    {
        void onGetSTATokenTaskSuccess(DSSTATicketResult result, ProfileData profileData);
        /**
         * Failure also delivers a DSSTATicketResult, not just a status.
         */
        void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData);
        void onGetSTATokenTaskCancelled(ProfileData profileData);
    }
}
