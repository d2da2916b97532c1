/*
 * Turns session lifecycle, usage and network measurements into CAS analytics events and hands each
 * one to CasContentResolver.insertCasEvent with an ISO timestamp. Per-session facts arrive in two
 * steps, setSessionDetails and setSessionGuid, which merge into a static JSON map keyed by
 * session-sharing key. Once the merged entry holds all five required fields, startSessionEvents
 * sends the logon event, starts the periodic network report and, in app mode, an App.Start event.
 * App.Start payloads are kept in a static list so sendSessionEnd can replay them as App.End events
 * before Session.End is sent and the entry is dropped. resolveSrid picks the store id for each
 * event: the session and file senders return early when it gives null, while the usage senders
 * pass it on to sendEvent.
 */
package app.analytics2;

import android.content.ContentResolver;
import android.content.Context;

import app.resources.ResourceIds;
import audio.FeatureFlags;
import com.pelvaro.client.CasAnalytics.EventPayloadFormationHelperHDX;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.constants.Constants;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CasEventHandler {
    /**
     * Static map from session-sharing key to a JSON object with that session's srid, server name,
     * domain, user name, sessionGuid and appName; it is shared by every instance, not only the
     * singleton.
     */
    private static JSONObject sessionDetails = new JSONObject();
    /**
     * Set only by initEventHub when the profile carries event hub settings and no srid is given;
     * once true, resolveSrid returns "ica_srid" for every later event.
     */
    private static boolean eventHubEnabled = false;
    /**
     * Raw list of App.Start payload strings, added to by sendAppStartEvent and emptied by
     * sendAppEndEvents; it is shared across instances.
     */
    private static ArrayList pendingAppStarts = new ArrayList();
    /**
     * Set by sendSessionLaunch to whether the mode is "app", and read by startSessionEvents to
     * decide whether to send App.Start.
     */
    private static Boolean appLaunchMode = false;
    
    /**
     * Each instance owns its own single-thread scheduler, so a handler created with new does not
     * share periodic work with getInstance().
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Integer initialDelay = 0 ;
    /**
     * With initialDelay 0 and periodMinutes 2, the first Network.Info.Periodic event is sent at
     * once and then every 2 minutes until stopScheduler runs.
     */
    private final Integer periodMinutes = 2;
    
    /**
     * The holder class delays creating the singleton until the first getInstance call, and class
     * initialisation makes that construction happen once even across threads.
     */
    private abstract static class InstanceHolder {
        static final CasEventHandler instance = new CasEventHandler();
    }
    
    public static CasEventHandler getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * Sends an event describing a component; unlike the other senders it takes the srid straight
     * from the session engine instead of from resolveSrid.
     */
    private void sendComponentEvent(final Constants.CasEvents event, final String component, final String displayName, final String vendorName, final String driverName) {
        final Context context = SessionManager.getInstance().getContext();
        String componentTag = context.getString(ResourceIds.casEventsEnabledKey);
        
        // The feature flag named by the resource string defaults to true, so events are sent
        // unless the flag is explicitly off.
        if (!FeatureFlags.getInstance().getBoolean(componentTag, true)) {
            return;
        }
        
        try {
            final String timeStamp = ClientUtil.nowIsoString();
            final String requestPayload = TagLogger.buildComponentPayload(component, displayName, vendorName, driverName);
            final String srid = SessionManager.getInstance().getSessionEngine().getSrId();
            // Without a session srid the event is dropped without a log entry.
            if (srid == null) {
                return;
            }
            final ContentResolver resolver = context.getContentResolver();
            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, event, requestPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Session.Launch event " + ex.toString());
        }
    }
    
    /**
     * Builds and stores the Session.Logon event under the srid already resolved and saved in the
     * session entry.
     */
    private void sendLogonEvent(final String srid, final Context context, final String serverName, final String domain, final String userName, final String sessionId) {
        try {
            final String timeStamp = ClientUtil.nowIsoString();
            final String requestPayload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionLogon(serverName, domain, userName, sessionId);
            final ContentResolver resolver = context.getContentResolver();
                CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.SESSION_LOGON, requestPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Session.Logon event " + ex.toString());
        }
    }
    
    /**
     * Runs on the scheduler thread once per period.
     */
    private void sendPeriodicNetworkInfo(final String srid, final Context context, final String sessionId) {
        sendNetworkInfoPeriodic(srid, context, sessionId);
    }
    
    /**
     * Reads event hub settings from the server profile and, when all four checked values are
     * present and srid is null, stores them under "ica_srid" and switches all later events to that
     * id. With a non-null srid nothing is stored and eventHubEnabled keeps its previous value.
     */
    public static void initEventHub(final Profile serverProfile, final String srid, final Context context) {
        final String endPoint = Profile.ProfileValues.getString(serverProfile, " EventHubEndpoint", null);
        
        // Generate token from 3 parts
        String token = Profile.ProfileValues.getString(serverProfile, "EventHubToken001", null);
        // The token is spread over three profile keys and rebuilt by joining them in the order
        // 001, 002, 003.
        token += Profile.ProfileValues.getString(serverProfile, "EventHubToken002", null);
        token += Profile.ProfileValues.getString(serverProfile, "EventHubToken003", null);
        
        final String customerId = Profile.ProfileValues.getString(serverProfile, "CustomerId", null);        
        final String expiry = Profile.ProfileValues.getString(serverProfile, "EventHubTokenExpiry", null);
        
        // Read dsauth information
        String dsAuth; 
        // dsauth may be absent; upsertEventHubInfo stores a null value as an empty string.
        dsAuth = Profile.ProfileValues.getString(serverProfile, "dsauth", null);
        
        
        if (endPoint != null && token != null && customerId != null && expiry != null) {
            // Without an SRID the event hub info is stored under the default "ica_srid"
            if (srid == null) {
                eventHubEnabled = true;
                CasContentResolver.upsertEventHubInfo("ica_srid", endPoint, token, expiry, customerId, dsAuth, context);
            }   
        }
    }
    
    // Events go to "ica_srid" once the event hub is set up, else to the given key if CAS is enabled
    private String resolveSrid(String sessionSharingKey, boolean isCasEnabled) {
        // Event hub mode takes precedence over the CAS flag: with both on, the result is still
        // "ica_srid".
        if (eventHubEnabled) {
            return "ica_srid";
        }
        
        if (isCasEnabled) {
            return sessionSharingKey;
        }
        
        // Null tells callers that neither event hub nor CAS applies to this event.
        return null;
    }
    
    /**
     * Sends the session start events once the entry for sessionSharingKey holds srid, server name,
     * domain, user name and sessionGuid. It is called after both setSessionDetails and
     * setSessionGuid, so whichever call completes the entry triggers it, and any later call with
     * all fields still present triggers it again.
     */
    private void startSessionEvents(final String sessionSharingKey, final Context context) {
        try {
            // getJSONObject throws for an unknown key; the exception is caught below and logged.
            JSONObject sessionData = sessionDetails.getJSONObject(sessionSharingKey);
            if (!sessionData.has("srid") || !sessionData.has("session-serverName") ||!sessionData.has("session-domain") || !sessionData.has("session-userName") || !sessionData.has("sessionGuid")) {
                return;
            }
            
            sendLogonEvent(sessionData.getString("srid"), context, sessionData.getString("session-serverName"), sessionData.getString("session-domain"), sessionData.getString("session-userName"), sessionData.getString("sessionGuid"));
            
            // The scheduled task keeps the srid and sessionGuid captured at this point for all of
            // its runs.
            schedulePeriodicNetworkInfo(sessionData.getString("srid"), context, sessionData.getString("sessionGuid"), initialDelay, periodMinutes, TimeUnit.MINUTES);
            
            // In app mode appName must also be present; if it is missing, getString throws and the
            // exception is logged, while the logon event and the scheduled report set up above
            // stay in place.
            if (appLaunchMode) {
                sendAppStartEvent(sessionData.getString("srid"), context, sessionData.getString("session-serverName"), sessionData.getString("session-domain"), sessionData.getString("session-userName"), sessionData.getString("sessionGuid"), sessionData.getString("appName"));
            }
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while calling setSessionDetails : " + ex.toString());
        }
    }
    
    /**
     * Replays each pending App.Start payload as an App.End event with its "timestamp" field
     * overwritten by the current time, so all App.End events from one call share one timestamp.
     */
    void sendAppEndEvents(final String srid, final Context context) {
        try {
            final String timeStamp = ClientUtil.nowIsoString();
            for (Object appStartPayload : pendingAppStarts) {
                JSONObject appStartPayloadJSON = new JSONObject((String) appStartPayload);
                appStartPayloadJSON.put("timestamp", timeStamp);
                final ContentResolver resolver = context.getContentResolver();
                CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.APP_END, appStartPayloadJSON.toString());
            }
            // The list is cleared only after every payload was sent; an exception in the loop
            // skips the clear, so the whole list, including payloads already sent, stays for the
            // next call.
            pendingAppStarts.clear();
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while sending the App.End event: " + ex.toString());
        }
    }
    
    void sendAppStartEvent(final String srid, final Context context, final String serverName, final String domain, final String userName, final String sessionId, final String appName) {
        try {
            final String timeStamp = ClientUtil.nowIsoString();
            // appName is passed in two argument positions to the payload builder.
            final String appStartPayload = TagLogger.buildAppStartPayload(serverName, domain, userName, sessionId, appName, timeStamp, appName);
            final ContentResolver resolver = context.getContentResolver();
            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.APP_START, appStartPayload);
            // The payload is remembered after insertCasEvent returns; insertCasEvent logs its own
            // failures instead of throwing, so a payload whose insert failed is still remembered.
            pendingAppStarts.add(appStartPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the App.Start event " + ex.toString());
        }
    }
    
    /**
     * sessionSharingKey selects the srid through resolveSrid, while sessionSharingKeyData selects
     * the stored session entry; the two can differ.
     */
    public void sendFileDownloadEvent(boolean isCasEnabled, String sessionSharingKey, final Context context, String sessionSharingKeyData, final TransferCounter counter) {
        try {
            if (sessionSharingKeyData != null ) {
                String srid = resolveSrid(sessionSharingKey, isCasEnabled);
                
                if (srid == null) {
                    return;
                }
                
                final String timeStamp = ClientUtil.nowIsoString();
                // An unknown entry, or one missing any of the four fields read below, makes the
                // lookup throw, and the event is skipped and logged.
                final JSONObject sessionData = sessionDetails.getJSONObject(sessionSharingKeyData);

                final String requestPayload = TagLogger.buildFileDownloadPayload(sessionData.getString("session-serverName"), sessionData.getString("session-domain"), sessionData.getString("session-userName"), sessionData.getString("sessionGuid"), counter);
                
                final ContentResolver resolver = context.getContentResolver();
                CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.FILE_DOWNLOAD, requestPayload);
            } else {
                LogFacade.logError("CasEventHandler", "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");
            }
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the File.Download event : " + ex.toString());
        }
    }
    
    /**
     * The usage senders pass a null resolved srid on to sendEvent instead of returning early.
     */
    public void sendHdxAudioUsage(final boolean isCasEnabled, final String srid, final String audioProtocol, final String audioCodec, final String audioDirection) {
        try {
            // audioProtocol is stored under deviceName, audioCodec under codec and audioDirection
            // under deviceType.
            final JSONObject payload = new JSONObject();
            payload.put("deviceName", audioProtocol);
            payload.put("codec", audioCodec);
            payload.put("deviceType", audioDirection);
            final String mappedSrid = this.resolveSrid(srid, isCasEnabled);
            this.sendEvent(mappedSrid, Constants.CasEvents.HDXAUDIO_USAGE, payload.toString());
        }
        catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the HdxAudio.Usage event:" + ex.toString());
        }
    }
    
    public void sendHeliosUsage(final boolean isCasEnabled, final String srid, final String codec, final String deviceType, final int activeCallCount, final String callState) {
        try {
            final JSONObject payload = new JSONObject();
            // backgroundBlur is always false; codec is stored under device, deviceType under
            // codec, activeCallCount under duration and callState under resolution.
            payload.put("backgroundBlur", false);
            payload.put("device", codec);
            payload.put("codec", deviceType);
            payload.put("duration", activeCallCount);
            payload.put("resolution", callState);
            final String mappedSrid = this.resolveSrid(srid, isCasEnabled);
            this.sendEvent(mappedSrid, Constants.CasEvents.HELIOS_USAGE, payload.toString());
        }
        catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Helios.Usage event:" + ex.toString());
        }
    }
    
    /**
     * Takes its Context from SessionManager rather than from a parameter; exceptions reach the
     * caller, and the usage senders catch them.
     */
    void sendEvent(final String srid, final Constants.CasEvents event, final String payload) {
        final Context context = SessionManager.getInstance().getContext();
        final String timeStamp = ClientUtil.nowIsoString();
        final ContentResolver resolver = context.getContentResolver();
        CasContentResolver.insertCasEvent(srid, resolver, timeStamp, event, payload);
    }
    
    void sendNetworkInfoPeriodic(final String srid, final Context context, final String sessionId) {
        try {
            // The values are read from the companion before reset is called on this new collector,
            // so the report carries them as they stood before the reset.
            NetworkMetricsCollector collector = new NetworkMetricsCollector();
            
            NetworkMetricsCollector.Companion companion = NetworkMetricsCollector.Companion;
            
            // Each long is turned into its decimal string, for example 1500 becomes "1500".
            String curDownloadStr = Long.toString(companion.getDownloadSpeed());
            String curMaxDownloadStr = Long.toString(companion.getMaxDownloadSpeed());
            
            String curUploadStr = Long.toString(companion.getUploadSpeed());
            String curMaxUploadStr = Long.toString(companion.getMaxUploadSpeed());
            
            String curRoundTripStr = Long.toString(companion.getRoundTripTime());
            String curMaxRoundTripStr = Long.toString(companion.getMaxRoundTripTime());

            collector.reset();
            
            final String requestPayload = TagLogger.buildPeriodicNetworkPayload(curDownloadStr, curMaxDownloadStr, curUploadStr, curMaxUploadStr, curRoundTripStr, curMaxRoundTripStr, sessionId);
            final String timeStamp = ClientUtil.nowIsoString();
            
            final ContentResolver resolver = context.getContentResolver();

            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.NETWORK_INFO_PERIODIC, requestPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating Network.Info.Periodic event:" + ex.toString());
        }
    }
    
    public void sendRaveUsage(final boolean isCasEnabled, final String srid, final String videoMediaType, final String audioMediaType, final boolean isCSF) {
        try {
            final JSONObject payload = new JSONObject();
            payload.put("videoMediaType", videoMediaType);
            payload.put("audioMediaType", audioMediaType);
            payload.put("isCSF", isCSF);
            final String mappedSrid = this.resolveSrid(srid, isCasEnabled);
            this.sendEvent(mappedSrid, Constants.CasEvents.RAVE_USAGE, payload.toString());
        }
        catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Rave.Usage event:" + ex.toString());
        }
    }
    
    /**
     * The scheduler is stopped and pending App.End events are sent before the Session.End payload
     * is built, and the session entry is removed before the insert.
     */
    public void sendSessionEnd(boolean isCasEnabled, String sessionSharingKey, final Context context, final String sessionSharingKeyData, final String exitCode) {
        try {
            if (sessionSharingKeyData != null) {
                String srid = resolveSrid(sessionSharingKey, isCasEnabled);
                
                if (srid == null) {
                    return;
                }
                
                // After shutdown this instance's scheduler accepts no more tasks; a later
                // schedulePeriodicNetworkInfo on the same instance is rejected and the error is
                // logged there.
                stopScheduler();
                sendAppEndEvents(srid, context);

                final String timeStamp = ClientUtil.nowIsoString();
                // If the entry is unknown, getJSONObject throws here after the scheduler was
                // already stopped and the App.End events sent, and Session.End is not sent.
                final JSONObject sessionData = sessionDetails.getJSONObject(sessionSharingKeyData);

                final String requestPayload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionEnd(sessionData.getString("session-serverName"), sessionData.getString("session-domain"), sessionData.getString("session-userName"), sessionData.getString("sessionGuid"), exitCode);
                
                // With the entry removed, a later setSessionDetails or setSessionGuid for the same
                // key starts from a new empty object.
                sessionDetails.remove(sessionSharingKeyData);

                final ContentResolver resolver = context.getContentResolver();
                CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.SESSION_END, requestPayload);
            } else {
                LogFacade.logError("CasEventHandler", "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");
            }
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Session.End event " + ex.toString());
        }
    }
    
    /**
     * throwable must be non-null because its message is read on every path; a null throws and is
     * logged below.
     */
    public void sendSessionFailure(boolean isCasEnabled, String sessionSharingKey, final Context context, final String exitCode, final Throwable throwable) {
        try {
            String srid = resolveSrid(sessionSharingKey, isCasEnabled);
            
            if (srid == null) {
                return;
            }
            
            String error = exitCode;
            
            // Both null and empty exit codes fall back to an error key derived from throwable.
            if (exitCode == null || exitCode.equals("")) {
                error = ErrorKeyMapper.toErrorKey(throwable);
            }
            
            final String requestPayload = TagLogger.buildFailurePayload(error, throwable.getMessage());
            final String timeStamp = ClientUtil.nowIsoString();
            
            final ContentResolver resolver = context.getContentResolver();

            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.SESSION_FAILURE, requestPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating Session.Failure event : " + ex.toString());
        }
    }
    
    public void sendSessionLaunch(boolean isCasEnabled, String sessionSharingKey, final Context context, final String mode, final String initialProgram,
                                  final String serverOptions) {
        try {
            final String timeStamp = ClientUtil.nowIsoString();
            // appLaunchMode is updated before the srid check, so the mode is recorded even when no
            // launch event is sent; a null mode throws here and the previous mode stays.
            appLaunchMode = mode.equals("app");
             
            final String requestPayload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generatePayloadSessionLaunch(mode, initialProgram, serverOptions);
            
            String srid = resolveSrid(sessionSharingKey, isCasEnabled);
            
            if (srid == null) {
                return;
            }

            final ContentResolver resolver = context.getContentResolver();
            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.SESSION_LAUNCH, requestPayload);
        } catch (Exception ex) {
           LogFacade.logError("CasEventHandler","Exception while generating the Session.Launch event " + ex.toString());
        }
    }
    
    /**
     * The component name "SessionManager" tags this event.
     */
    public void sendSessionManagerLaunch(final String displayName, final String vendorName, final String driverName) {
        sendComponentEvent(Constants.CasEvents.SESSION_MANAGER_LAUNCH, "SessionManager", displayName, vendorName, driverName);
    }
    
    public void sendSessionTerminate(boolean isCasEnabled, String sessionSharingKey, final Context context) {        
        try {
            String srid = resolveSrid(sessionSharingKey, isCasEnabled);
            
            if (srid == null) {
                return;
            }
            
            final String timeStamp = ClientUtil.nowIsoString();
            
            final String requestPayload = EventPayloadFormationHelperHDX.PayloadFormationHelper.generateSessionTerminationPayload(timeStamp);
            
            final ContentResolver resolver = context.getContentResolver();
            CasContentResolver.insertCasEvent(srid, resolver, timeStamp, Constants.CasEvents.SESSION_TERMINATION, requestPayload);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while generating the Session.Terminate event " + ex.toString());
        }
    }
    
    /**
     * The component name "CGP" tags this event.
     */
    public void sendTransportConnect(final String displayName, final String vendorName, final String driverName) {
        sendComponentEvent(Constants.CasEvents.TRANSPORT_CONNECT, "CGP", displayName, vendorName, driverName);
    }
    
    /**
     * Stores the resolved srid and server details in the session entry and then tries to start the
     * session events; nothing is stored when resolveSrid gives null.
     */
    public void setSessionDetails(boolean isCasEnabled, String sessionSharingKey, final Context context, final String srid, final String serverName, final String domain, final String userName) {
        if (sessionSharingKey != null) {
            try {
                // The srid parameter, not sessionSharingKey, goes to resolveSrid, so with CAS on
                // and event hub off the entry's srid is this value.
                String mappedSrid = resolveSrid(srid, isCasEnabled);
                
                if (mappedSrid == null) {
                    return;
                }
                
                JSONObject jsonToInsert = new JSONObject();
                jsonToInsert.put("srid", mappedSrid);
                jsonToInsert.put("session-serverName", serverName);
                jsonToInsert.put("session-domain", domain);
                jsonToInsert.put("session-userName", userName);
                
                // Initialize per key data structure if not present
                if (!sessionDetails.has(sessionSharingKey)) {
                    sessionDetails.put(sessionSharingKey, new JSONObject());
                }
                
                JSONObject sessionData = sessionDetails.getJSONObject(sessionSharingKey);
                // The object fetched here is the one held in sessionDetails, so the merged fields
                // are what startSessionEvents reads next.
                ClientUtil.mergeJSONObjects(sessionData, jsonToInsert);
                startSessionEvents(sessionSharingKey, context);
            } catch (Exception ex) {
                LogFacade.logError("CasEventHandler", "Exception while calling setSessionDetails : " + ex.toString());
            }
        }
    }
    
    /**
     * Adds sessionGuid and appName to the session entry, creating the entry when absent, then
     * tries to start the session events. A null sessionGuid or appName is not stored, because
     * JSONObject.put with a null value removes the key.
     */
    public void setSessionGuid(final String sessionSharingKey, final String sessionGuid, final String appName, final Context context) {
        if (sessionSharingKey != null) {
            try {
                JSONObject jsonToInsert = new JSONObject();
                jsonToInsert.put("sessionGuid", sessionGuid);
                jsonToInsert.put("appName", appName);
                if (!sessionDetails.has(sessionSharingKey)) {
                    sessionDetails.put(sessionSharingKey, new JSONObject());
                }
                
                JSONObject sessionData = sessionDetails.getJSONObject(sessionSharingKey);
                ClientUtil.mergeJSONObjects(sessionData, jsonToInsert);
                startSessionEvents(sessionSharingKey, context);
            } catch (Exception ex) {
                LogFacade.logError("CasEventHandler", "Exception while calling setSessionGuid : " + ex.toString());
            }
        }
    }
    
    /**
     * A new fixed-rate task is added on every call, and earlier tasks on the same instance keep
     * running.
     */
    void schedulePeriodicNetworkInfo(final String srid, final Context context, final String sessionId,
                                     Integer initialDelay, Integer periodMinutes, TimeUnit timeUnit) {
        try {            
            // After stopScheduler, scheduleAtFixedRate throws RejectedExecutionException, which is
            // caught and logged.
            scheduler.scheduleAtFixedRate(() -> sendPeriodicNetworkInfo(srid, context, sessionId), initialDelay, periodMinutes, timeUnit);
        } catch (Exception ex) {
            LogFacade.logError("CasEventHandler", "Exception while starting Network.Info.Periodic event:" + ex.toString());
        }
    }
    
    /**
     * shutdown lets a report already running finish but stops all further periodic runs, and it
     * cannot be reversed for this instance.
     */
    void stopScheduler() {
        scheduler.shutdown();
    }
}
