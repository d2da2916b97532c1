/*
 * Holds the CAS flag and store id read from the launch intent in static fields and forwards each
 * event to a newly constructed CasEventHandler with those values. initFromIntent must run first;
 * until then casEnabled is false and srid is null. The stored srid is also passed as the
 * session-sharing key, so resolveSrid returns it directly when CAS is on and the event hub is off.
 */
package app.analytics2;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.util.LogFacade;

public class CasEventUtil {
    private static boolean casEnabled = false;
    private static String srid;
    private static String logTag = "CasEventUtilHDX";
    
    static String getSrid() {
        return CasEventUtil.srid;
    }
    
    /**
     * A missing isCasEnabledStore extra reads as false and a missing IntentKeySrId as null; a null
     * srid lets initEventHub store the event hub settings under "ica_srid".
     */
    public static void initFromIntent(final Context context, final Intent intent, final Profile profile) {
        CasEventUtil.setCasEnabled(intent.getBooleanExtra("isCasEnabledStore", false));
        final String srid = intent.getStringExtra("IntentKeySrId");
        CasEventUtil.setSrid(srid);
        CasEventHandler.initEventHub(profile, srid, context);
    }
    
    static boolean isCasEnabled() {
        return CasEventUtil.casEnabled;
    }
    
    /**
     * Each call builds a new handler instead of using getInstance; the handlers still share
     * CasEventHandler's static session map and flags.
     */
    public static void sendHdxAudioUsage(final String audioProtocol, final String audioCodec, final String audioDirection) {
        (new CasEventHandler()).sendHdxAudioUsage(CasEventUtil.isCasEnabled(), getSrid(), audioProtocol, audioCodec, audioDirection);
    }
    
    public static void sendHeliosUsage(final String codec, final String deviceType, final int activeCallCount, final String callState) {
        (new CasEventHandler()).sendHeliosUsage(CasEventUtil.isCasEnabled(), getSrid(), codec, deviceType, activeCallCount, callState);
    }
    
    public static void sendRaveUsage(final String videoMediaType, final String audioMediaType, final boolean isCSF) {
        (new CasEventHandler()).sendRaveUsage(CasEventUtil.isCasEnabled(), getSrid(), videoMediaType, audioMediaType, isCSF);
    }
    
    /**
     * Exceptions are caught here as well as inside the handler.
     */
    public static void sendSessionFailure(final Context context, final String exitCode, final Throwable throwable) {
        try {
        (new CasEventHandler()).sendSessionFailure(CasEventUtil.isCasEnabled(), getSrid(), context, exitCode, throwable);
        } catch (Exception ex) {
            LogFacade.logError(logTag, "Exception in sendSessionFailureCasEvent method : " + ex.toString());
        }
    }
    
    public static void sendSessionLaunch(final Context context, final Profile serverProfile) {
        try {
            final Boolean twiMode = Profile.ProfileValues.getBoolean(serverProfile, "TWIMode", false);
            
            // TWIMode true maps to "app", which sets the handler's app launch mode; otherwise the
            // mode is "desktop".
            final String launchMode = twiMode ? "app" : "desktop";
            final String initialProgram = serverProfile.getProperty("InitialProgram");
            final String serverOptions = ProfileSettings.longCommandLine(serverProfile);
            
            (new CasEventHandler()).sendSessionLaunch(CasEventUtil.isCasEnabled(), getSrid(), context, launchMode, initialProgram, serverOptions);
        } catch (Exception ex) {
            LogFacade.logError(logTag, "Exception in sendCasEvent method : " + ex.toString());
        }
    }
    
    /**
     * Unlike sendSessionFailure and sendSessionLaunch, this forwarder catches no exception itself.
     */
    public static void sendSessionTerminate(final Context context) {
        (new CasEventHandler()).sendSessionTerminate(CasEventUtil.isCasEnabled(), getSrid(), context);
    }
    
    public static void setCasEnabled(final boolean b) {
        CasEventUtil.casEnabled = b;
    }
    
    public static void setSrid(final String srid) {
        CasEventUtil.srid = srid;
    }
}
