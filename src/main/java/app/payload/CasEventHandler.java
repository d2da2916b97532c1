/*
 * Records analytics events for store activity by building a JSON payload and handing it to
 * CasEventWriter with a store id and the current timestamp. Each public method follows the same
 * steps: resolve the store id, build the payload through the PayloadFormationHelper singleton,
 * then insert one row. Store ids come from getStoreId, which yields a value only for stores that
 * need a CAS token, so events for other stores are dropped without a trace. All failures are
 * caught and logged at info level, so no caller ever sees an exception from these methods.
 */
package app.payload;

import app.factory.ServiceFactory2;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.common.uihdx.constants.Constants;
import features.Features;
import flags.FeatureFlags;

public class CasEventHandler {

    /**
     * Logs the account logon event.
     * 
     * @param storeKey Current Store Key
     * @param srid Store id the event is stored for
     */
    public static void logAccountLogon(String storeKey, String srid) {
        try {
            // Unlike the other log methods, this one writes the srid argument as given, with no
            // getStoreId lookup and no null check; storeKey is not read.
            PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();
            CasEventWriter eventWriter = new CasEventWriter();
            String timeStamp = AndroidUtil.getCurrentTimestamp();
            Constants.CasEvents casEvent = Constants.CasEvents.ACCOUNTS_LOGON;
            eventWriter.insertEvent(srid, timeStamp, casEvent, formationHelper.getEventPayload(casEvent));
        }catch ( Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the Account.Logon event " + e.toString());
        }
    }

    /**
     * Logs the device enrolment event.
     * 
     * @param storeKey Store Key
     * @param jsonObjPayload Data the payload is built from
     */
    public static void logDeviceEnrolment(String storeKey, String jsonObjPayload) {
        try {
            // Null means there is no store record or the store needs no CAS token; the method then
            // returns without writing or logging anything.
            String srid = getStoreId(storeKey);
            if(srid == null){
                return;
            }
            PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();
            CasEventWriter eventWriter = new CasEventWriter();
            String timeStamp = AndroidUtil.getCurrentTimestamp();
            String payload = formationHelper.createDeviceEnrolmentPayload(jsonObjPayload);
            Constants.CasEvents casEvent = Constants.CasEvents.DEVICE_ENROLMENT;
            eventWriter.insertEvent(srid, timeStamp, casEvent, payload);
        } catch ( Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the Device.Enrolment event " + e.toString());
        }
    }

    /**
     * Logs information about ICA download.
     * 
     * @param storeKey Current StoreKey
     * @param info Download information
     */
    public static void logIcaDownload(String storeKey, ICADownloadInfo info) {
        try {
            String srid = getStoreId(storeKey);
            // Here, unlike the other methods, the early return is logged, and a null info also
            // stops the write before the payload builder sees it.
            if(srid == null || info==null){
                AppLogger.info("CasEventHandler", "srid is null or launchResultInfo is null");
                return;
            }
            PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();
            CasEventWriter eventWriter = new CasEventWriter();
            String timeStamp = AndroidUtil.getCurrentTimestamp();
            String payload = formationHelper.createIcaDownloadPayload(info);
            Constants.CasEvents casEvent = Constants.CasEvents.SESSION_ICA_FILE_DOWNLOAD;
            eventWriter.insertEvent(srid, timeStamp, casEvent, payload);
        } catch ( Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the ICA download event " + e.toString());
        }
    }

    /**
     * Logs a post launch event when its feature flag is on.
     */
    public static void logPostLaunch(String storeKey, Constants.CasEvents casEvent, String publicUrl, String streamId, String sessionRef)  {

        try {
            // The whole body is skipped when the feature flag is not reported on for this store
            // key, so no lookup or write happens.
            if (FeatureFlags.getInstance().isFeatureEnabled(Features.postLaunchEvents, storeKey) == Boolean.TRUE) {
                String srid = getStoreId(storeKey);
                if (srid == null) {
                    return;
                }
                final PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();

                String timeStamp = AndroidUtil.getCurrentTimestamp();
                CasEventWriter eventWriter = new CasEventWriter();

                // The event type comes from the caller, so this method writes whatever event it is
                // given, always paired with the session manager payload built from the URL, stream
                // id and session reference.
                String payload = formationHelper.createSessionManagerPayload(publicUrl, streamId, sessionRef);
                eventWriter.insertEvent(srid, timeStamp, casEvent, payload);
            }
        } catch (Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the Post Launch event " + e.toString());

        }

    }

    /**
     * Logs the telemetry launch event.
     * 
     * @param storeKey Current Store key
     * @param info TelemetryInfo
     */
    public static void logTelemetryLaunch(String storeKey, TelemetryLaunchInfo info) {
        try {
            String srid = getStoreId(storeKey);
            if(srid == null){
                return;
            }
            String timeStamp = AndroidUtil.getCurrentTimestamp();
            PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();
            // The telemetry launch event uses the logon payload builder for its payload.
            String payload = formationHelper.createLogonEventPayload(info);
            Constants.CasEvents casEvent = Constants.CasEvents.SESSION_TELEMETRY_LAUNCH;
            CasEventWriter eventWriter = new CasEventWriter();
            eventWriter.insertEvent(srid, timeStamp, casEvent, payload);
        } catch ( Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the Telemetry launch event " + e.toString());
        }
    }

    /**
     * Logs the user response event.
     * 
     * @param storeKey Current StoreKey
     * @param info User response info
     */
    public static void logUserResponse(String storeKey, UserResponseInfo info) {
        try {
            String srid = getStoreId(storeKey);
            if(srid == null){
                return;
            }
            String timeStamp = AndroidUtil.getCurrentTimestamp();
            PayloadFormationHelper formationHelper = PayloadFormationHelper.getInstance();
            // The user response event uses the compromised device payload builder for its payload.
            String payload = formationHelper.createCompromisedDevicePayload(info);
            Constants.CasEvents casEvent = Constants.CasEvents.USER_RESPONSE;
            CasEventWriter eventWriter = new CasEventWriter();
            eventWriter.insertEvent(srid, timeStamp, casEvent, payload);
        } catch ( Exception e) {
            AppLogger.info("CasEventHandler", "Exception while generating the User Response event " + e.toString());
        }
    }

    /**
     * Returns the key the store record itself reports, not the argument, and only when a
     * StoreFrontStore needs a CAS token; otherwise null. A store that is not a StoreFrontStore
     * makes the cast throw, which the log methods here catch.
     */
    static String getStoreId(String storeKey) {
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        final IStoreRepository.StoreRecord storeRecord = storeRepository.getStoreRecord(storeKey);

        if ((storeRecord == null) || (storeRecord.getStore() == null)) {
            return null;
        }
        // For example, a record whose store requires a CAS token yields that store's key; the same
        // record with the flag off yields null, and the caller writes nothing.
        return (((StoreFrontStore)storeRecord.getStore()).isCasTokenRequired()) ? storeRecord.getStore().getStoreKey() : null;
    }


}
