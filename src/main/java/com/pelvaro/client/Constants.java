/*
 * Shared client constants: an Android Oreo-or-later flag fixed when the class loads, and the
 * analytics event types with the dotted names stored for them.
 */
package com.pelvaro.client;

import android.os.Build;

public class Constants
{
    public static final boolean isOreoOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

    public enum CasEvents
    {
        ACCOUNTS_LOGON,
        SESSION_LAUNCH,
        SESSION_LOGON,
        SESSION_END,
        APP_START,
        APP_END,
        FILE_DOWNLOAD,
        PRINTING,
        SESSION_TERMINATION
    }
    
    public static String eventName(CasEvents event)
    {
        // Each enum constant has its own case, so current constants never reach the empty-string
        // default. A null event throws NullPointerException at the switch.
        switch(event)
        {
            case ACCOUNTS_LOGON:
                return "Account.Logon";
            case SESSION_LAUNCH:
                return "Session.Launch";
            case SESSION_LOGON:
                return "Session.Logon";
            case SESSION_END:
                return "Session.End";
            case APP_START:
                return "App.Start";
            case APP_END:
                return "App.End";
            case FILE_DOWNLOAD:
                return "File.Download";
            case PRINTING:
                return "Printing";
            case SESSION_TERMINATION:
                return "Session.Termination";
            default:
                return "";
        }
    }
}
