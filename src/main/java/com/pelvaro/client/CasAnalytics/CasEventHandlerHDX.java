/*
 * Records HDX session analytics events (launch, logon, file download, end and termination) by
 * building a payload and passing it to CasContentResolverHelperHDX.insertCasEvent. Session facts
 * arrive in pieces. setSessionDetails supplies the store id, Context, server, domain and user, and
 * setSessionGuid supplies the GUID. Both merge into a shared static JSON map keyed by session key
 * and then try to emit Session.Logon, which fires only once all six fields are present, so the two
 * calls may come in either order. File download and session end read the same entry, and session
 * end removes it, while setIsWebICAFlow sets a static flag that makes later events use the
 * ica_srid store id.
 */
package com.pelvaro.client.CasAnalytics;

import android.content.Context;

import com.pelvaro.client.CasUtils;
import com.pelvaro.client.Constants;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.util.Log;

import org.json.JSONObject;

public class CasEventHandlerHDX {

    private static final String TAG = "CasEventHandler";

    /* Store id used for events of the web ICA flow */
    private static final String ICA_SRID = "ica_srid";

    /**
     * Shared by all instances, it maps a session key to a JSON object holding the session fields,
     * including the Context object itself. Entries are removed in this class only by
     * generateSessionEndEvent.
     */
    private static JSONObject sessionDetails = new JSONObject();
    /**
     * Set only to true in this class, so once a web ICA profile qualifies, setSrid returns
     * ICA_SRID for every later call.
     */
    private static boolean isWebICAFlow = false;

    private void generateSessionLogonEvent(String srid, Context context, String sessionServerName, String sessionDomain, String sessionUserName, String sessionSharingSessionGuid ) {
        try {
            String currentTime = CasUtils.getTimestamp();
            String payload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionLogon(sessionServerName, sessionDomain, sessionUserName, sessionSharingSessionGuid);
            CasContentResolverHelperHDX.insertCasEvent(srid,context.getContentResolver(), currentTime, Constants.CasEvents.SESSION_LOGON,payload);
        } catch (Exception exception) {
            Log.e(TAG, "Exception while generating the Session.Logon event " + exception.toString());
        }
    }

    public static void setIsWebICAFlow(ReadableICAProfile profile, String srid, Context context) {
        String casEndPoint = ReadableICAProfile.ProfileReader.read(profile, " EventHubEndpoint", null);
        String casToken = ReadableICAProfile.ProfileReader.read(profile, "EventHubToken001", null) + ReadableICAProfile.ProfileReader.read(profile, "EventHubToken002", null) + ReadableICAProfile.ProfileReader.read(profile, "EventHubToken003", null);
        String customerId = ReadableICAProfile.ProfileReader.read(profile, "CustomerId", null);
        String casTokenExpiry = ReadableICAProfile.ProfileReader.read(profile, "EventHubTokenExpiry", null);
        String dsAuth = ReadableICAProfile.ProfileReader.read(profile, "dsauth", null);
        // The web ICA flow applies only when the profile yields endpoint, token, customer id and
        // expiry and no store id was passed. The event hub info is then saved under ICA_SRID.
        if(casEndPoint != null && casToken != null && customerId != null && casTokenExpiry != null && srid == null) {
            isWebICAFlow = true;
            CasContentResolverHelperHDX.addEventHubInfo(ICA_SRID,casEndPoint,casToken,casTokenExpiry,customerId, dsAuth, context);
        }
    }

    /**
     * Resolves the store id for an event. The web flow wins, then the caller's srid if the ICA
     * file came from the store, else null, which every caller treats as "skip the event". For
     * example, srid s1 with the flag false and icaFileFromSRAvial true gives s1, and the same
     * inputs after a web ICA profile give ica_srid.
     */
    private String setSrid(String srid, boolean icaFileFromSRAvial)
    {
        if(isWebICAFlow)
            return ICA_SRID;
        if(icaFileFromSRAvial)
            return srid;
        else
            return null;
    }

    /**
     * A missing session key makes getJSONObject throw, which is caught and logged. Once all six
     * keys exist, each further call for the same key inserts another Session.Logon row.
     */
    private void triggerSessionLogonEvent(String sessionKey){
        try {
            JSONObject sessionInfo = sessionDetails.getJSONObject(sessionKey);
            if (sessionInfo.has("srid") && sessionInfo.has("Context") &&
                    sessionInfo.has("session-serverName") && sessionInfo.has("session-domain") &&
                    sessionInfo.has("session-userName") && sessionInfo.has("sessionGuid") ) {
                generateSessionLogonEvent(sessionInfo.getString("srid"), (Context) sessionInfo.get("Context"), sessionInfo.getString("session-serverName"), sessionInfo.getString("session-domain"), sessionInfo.getString("session-userName"), sessionInfo.getString("sessionGuid") );
            }
        }
        catch (Exception e)
        {Log.e(TAG, "Exception while calling setSessionDetails : " + e.toString()); }
    }

    public void setSessionGuid(String sessionKey, String sessionSharingSessionGuid)
    {
        if(sessionKey != null ) {
            try {
                JSONObject sessionInfo = new JSONObject();
                sessionInfo.put("sessionGuid", sessionSharingSessionGuid);
                if(!sessionDetails.has(sessionKey))
                {
                    sessionDetails.put(sessionKey, new JSONObject());
                }
                CasUtils.merge(sessionDetails.getJSONObject(sessionKey), sessionInfo);
                // The GUID is stored even when no store id was ever resolved for this session, and
                // in that case the logon check stays incomplete.
                triggerSessionLogonEvent(sessionKey);
            }
            catch (Exception e)
            {Log.e(TAG, "Exception while calling setSessionGuid : " + e.toString());}
        }
    }

    public void setSessionDetails(boolean icaFileFromSRAvial, String sessionKey, Context context, String srid, String sessionServerName, String sessionDomain, String sessionUserName) {
        if(sessionKey != null ) {
            try {
                // Returning here stores nothing, so a session whose store id resolves to null
                // never gets a logon event or the fields that file download and session end read.
                srid = setSrid(srid, icaFileFromSRAvial);
                if(srid == null)
                    return;
                JSONObject sessionInfo = new JSONObject();
                sessionInfo.put("Context", context);
                sessionInfo.put("srid", srid);
                sessionInfo.put("session-serverName", sessionServerName);
                sessionInfo.put("session-domain", sessionDomain);
                sessionInfo.put("session-userName", sessionUserName);
                if(!sessionDetails.has(sessionKey))
                {
                    sessionDetails.put(sessionKey, new JSONObject());
                }
                CasUtils.merge(sessionDetails.getJSONObject(sessionKey), sessionInfo);
                triggerSessionLogonEvent(sessionKey);
            }
            catch (Exception e)
            {Log.e(TAG, "Exception while calling setSessionDetails : " + e.toString()); }
        }
    }

    public void generateSessionLaunchEvent(boolean icaFileFromSRAvial,String srid, Context context, String appName, String longCmdLine, String type ) {
        try {
            String time = CasUtils.getTimestamp();
            // The payload is built before the store id check, so it is discarded when the event is
            // skipped.
            String payload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionLaunch(appName, longCmdLine, type);
            srid = setSrid(srid,icaFileFromSRAvial);
            if(srid == null)
                return;
            CasContentResolverHelperHDX.insertCasEvent(srid, context.getContentResolver(), time, Constants.CasEvents.SESSION_LAUNCH, payload);
        } catch (Exception e) {
            Log.e(TAG, "Exception while generating the Session.Launch event " + e.toString());
        }
    }

    public void generateSessionTerminationEvent(boolean icaFileFromSRAvial, String srid, Context context) {
        try {
            srid = setSrid(srid, icaFileFromSRAvial);
            if(srid == null)
                return;
            String time = CasUtils.getTimestamp();
            // The termination payload is built from the same timestamp that is written to the row.
            String startTime = EventPayloadFormationHelperHDX.PayloadFormationHelper.generateSessionTerminationPayload(time);
            CasContentResolverHelperHDX.insertCasEvent(srid, context.getContentResolver(), time, Constants.CasEvents.SESSION_TERMINATION, startTime);
        } catch (Exception e) {
            Log.e(TAG, "Exception while generating the Session.Terminate event " + e.toString());
        }
    }

    public void generateFileDownloadEvent(boolean icaFileFromSRAvial,String srid, Context context, String sessionKey, CasFileDownloadStructure fileStructure) {
        try {
            if(sessionKey != null) {
                String currentTime;
                srid = setSrid(srid, icaFileFromSRAvial);
                if(srid == null)
                    return;
                currentTime = CasUtils.getTimestamp();
                JSONObject sessionInfo = sessionDetails.getJSONObject(sessionKey);
                // getString throws if the entry or any of the four fields is absent, for example
                // when setSessionGuid was never called for this key. The event is then skipped
                // with only a log line.
                String payload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadFileDownload(sessionInfo.getString("session-serverName"), sessionInfo.getString("session-domain"), sessionInfo.getString("session-userName"), sessionInfo.getString("sessionGuid"), fileStructure);
                CasContentResolverHelperHDX.insertCasEvent(srid, context.getContentResolver(), currentTime, Constants.CasEvents.FILE_DOWNLOAD, payload);
            } else {
                Log.e(TAG, "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while generating the File.Download event : " + e.toString());
        }
    }

    public void generateSessionEndEvent(boolean icaFileFromSRAvial,String srid, Context context, String sessionKey, String endTime) {
        try {
            if(sessionKey != null) {
                String currentTime;
                srid = setSrid(srid, icaFileFromSRAvial);
                if(srid == null)
                    return;
                currentTime = CasUtils.getTimestamp();
                JSONObject sessionInfo = sessionDetails.getJSONObject(sessionKey);
                String payload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionEnd(sessionInfo.getString("session-serverName"), sessionInfo.getString("session-domain"), sessionInfo.getString("session-userName"), sessionInfo.getString("sessionGuid"), endTime);
                // The entry is removed before the insert, so it is gone even if the insert fails.
                // Later download or end events for this key then throw and are skipped.
                sessionDetails.remove(sessionKey);
                CasContentResolverHelperHDX.insertCasEvent(srid, context.getContentResolver(), currentTime, Constants.CasEvents.SESSION_END, payload);
            } else {
                Log.e(TAG, "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while generating the Session.End event " + e.toString());
        }
    }
}
