/*
 * Holds app-wide constants: a debug flag and the CasEvents enum, whose constants getEventName
 * turns into dotted names such as Session.Launch for SESSION_LAUNCH.
 */
package com.pelvaro.common.uihdx.constants;

public class Constants {

    /**
     * Assigned in a static block rather than inline, so it is not a compile-time constant and
     * other classes read it at run time instead of inlining true.
     */
    public static final boolean debugEnabled;

    static {
        debugEnabled = true;
    }

    public enum CasEvents {
        ACCOUNTS_LOGON,
        SESSION_ICA_FILE_DOWNLOAD,
        SESSION_LAUNCH,
        SESSION_TELEMETRY_LAUNCH,
        SESSION_LOGON,
        SESSION_END,
        APP_START,
        APP_END,
        FILE_DOWNLOAD,
        PRINTING,
        SESSION_TERMINATION,
        DEVICE_ENROLMENT,
        SESSION_FAILURE,
        NETWORK_INFO_PERIODIC,
        TRANSPORT_CONNECT,
        USER_RESPONSE,
        SESSION_MANAGER_LAUNCH,
        SESSION_MANAGER_CLXMTP,
        SESSION_MANAGER_CONNECT,
        SESSION_MANAGER_LEASE_RESOLUTION,
        HELIOS_USAGE,
        HDXAUDIO_USAGE,
        RAVE_USAGE
    }

    /**
     * Every one of the 23 CasEvents constants has a case below; a constant added without a case
     * falls through to the final return.
     */
    public static String getEventName(CasEvents eventName) {
        // Passing null throws NullPointerException here, since switching on an enum dereferences
        // it.
        switch (eventName) {
            case FILE_DOWNLOAD:
                return "File.Download";
            case SESSION_ICA_FILE_DOWNLOAD:
                return "Session.IcaFileDownload";
            case PRINTING:
                return "Printing";
            case SESSION_MANAGER_LAUNCH:
                return "SessionManager.Launch";
            case SESSION_MANAGER_CONNECT:
                return "SessionManager.Connect";
            case SESSION_MANAGER_CLXMTP:
                return "SessionManager.clxmtp";
            case SESSION_MANAGER_LEASE_RESOLUTION:
                return "SessionManager.LeaseResolution";
            case APP_START:
                return "App.Start";
            case APP_END:
                return "App.End";
            case SESSION_TERMINATION:
                return "Session.Termination";
            case SESSION_FAILURE:
                return "Session.Failure";
            case DEVICE_ENROLMENT:
                return "Device.Enrolment";
            case SESSION_LOGON:
                return "Session.Logon";
            case SESSION_LAUNCH:
                return "Session.Launch";
            case SESSION_TELEMETRY_LAUNCH:
                return "Session.TelemetryLaunch";
            case ACCOUNTS_LOGON:
                return "Account.Logon";
            case SESSION_END:
                return "Session.End";
            case NETWORK_INFO_PERIODIC:
                return "Network.Info.Periodic";
            case TRANSPORT_CONNECT:
                return "Transport.Connect";
            case USER_RESPONSE:
                return "EndUser.Response";
            case HELIOS_USAGE:
                return "Helios.Usage";
            case HDXAUDIO_USAGE:
                return "HdxAudio.Usage";
            case RAVE_USAGE:
                return "Rave.Usage";
        }

        // Reached only for a constant with no case; the compiler needs it because a switch
        // statement is not treated as exhaustive.
        return "";
    }
}
