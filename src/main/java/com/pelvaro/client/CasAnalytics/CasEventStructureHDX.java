/*
 * Holds, for each event type, the JSON field names its payload uses and a Boolean marking whether
 * each field is mandatory. The session field names are the same strings CasEventHandlerHDX uses as
 * keys in its shared session map. File.Download repeats the four session fields of Session.Logon
 * and adds file and device fields. Session.End repeats them and adds a timestamp.
 */
package com.pelvaro.client.CasAnalytics;

public class CasEventStructureHDX {

    /**
     * Session.Launch fields: the application name and type are mandatory, and the long command
     * line is optional.
     */
    public final static class Session_Launch {
        public final static String APPNAME   = "appName";
        public static final Boolean APP_NAME_MANDATORY = true;
        public final static String LONG_CMD_LINE   = "longCmdLine";
        public static final Boolean LONG_CMD_LINE_MANDATORY = false;
        public final static String TYPE   = "type";
        public static final Boolean TYPE_MANDATORY = true;
    }

    /**
     * Session.Logon fields: server name, user name, domain and session GUID, all four mandatory.
     */
    public final static class Session_Logon{
        public final static String SESSION_SERVERNAME = "session-serverName";
        public static final Boolean SESSION_SERVER_NAME_MANDATORY = true;
        public final static String SESSION_USERNAME = "session-userName";
        public static final Boolean SESSION_USER_NAME_MANDATORY = true;
        public final static String SESSION_DOMAIN = "session-domain";
        public static final Boolean SESSION_DOMAIN_MANDATORY = true;
        public final static String SESSION_GUID = "sessionGuid";
        public static final Boolean SESSION_GUID_MANDATORY = true;
    }

    /**
     * File.Download fields: the file name, the four session fields and the device type are
     * mandatory, while the file path and file size are optional.
     */
    public final  static class File_Download {
        public final static String FILE_NAME = "fileName";
        public static final Boolean FILE_NAME_MANDATORY = true;
        public final static String FILE_PATH = "filePath";
        public static final Boolean FILE_PATH_MANDATORY = false;
        public final static String FILE_SIZE = "fileSize";
        public static final Boolean FILE_SIZE_MANDATORY = false;
        public final static String SESSION_SERVERNAME = "session-serverName";
        public static final Boolean SESSION_SERVER_NAME_MANDATORY = true;
        public final static String SESSION_USERNAME = "session-userName";
        public static final Boolean SESSION_USER_NAME_MANDATORY = true;
        public final static String SESSION_DOMAIN = "session-domain";
        public static final Boolean SESSION_DOMAIN_MANDATORY = true;
        public final static String SESSION_GUID = "sessionGuid";
        public static final Boolean SESSION_GUID_MANDATORY = true;
        public final static String DEVICE_TYPE = "deviceType";
        public static final Boolean DEVICE_TYPE_MANDATORY = true;
    }

    /**
     * Session.End fields: the four session fields plus a timestamp, all of them mandatory.
     */
    public final static class Session_End {
        public final static String SESSION_SERVERNAME = "session-serverName";
        public static final Boolean SESSION_SERVER_NAME_MANDATORY = true;
        public final static String SESSION_USERNAME = "session-userName";
        public static final Boolean SESSION_USER_NAME_MANDATORY = true;
        public final static String SESSION_DOMAIN = "session-domain";
        public static final Boolean SESSION_DOMAIN_MANDATORY = true;
        public final static String SESSION_GUID = "sessionGuid";
        public static final Boolean SESSION_GUID_MANDATORY = true;
        public final static String TIMESTAMP = "timestamp";
        public static final Boolean TIMESTAMP_MANDATORY = true;
    }

    /**
     * Session.Termination carries only a mandatory timestamp. Its flag is named in lower case,
     * unlike the flags of the other event types.
     */
    public final static class Session_Termination {
        public final static String TIMESTAMP = "timestamp";
        public static final Boolean timestamp_mandatory = true;
    }
}
