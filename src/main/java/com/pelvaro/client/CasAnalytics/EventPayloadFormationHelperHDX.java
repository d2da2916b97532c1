/*
 * Builds the JSON body strings for several HDX analytics events: session logon, launch, end and
 * termination, and file download. Each generator adds a key only when its input is present. When
 * an input is missing, it checks the matching mandatory flag in CasEventStructureHDX and returns
 * null if that flag is set; otherwise it simply omits the key. Any exception while filling the
 * object is logged under TAG and also yields null, so callers get either a finished JSON string or
 * null. The generators share only the isNullOrEmpty check and keep no state between calls.
 */
package com.pelvaro.client.CasAnalytics;

import com.pelvaro.util.Log;

import org.json.JSONObject;

public class EventPayloadFormationHelperHDX {
    private static final String TAG = "PayloadFormationHDX";

    public static final class PayloadFormationHelper {

        /**
         * Null, an empty String and a JSONObject with no keys count as empty. Any other value
         * counts as present, including a String of only spaces.
         */
        private static boolean isNullOrEmpty(final Object obj) {
            return obj == null || (obj instanceof String && ((String) obj).isEmpty()) || (obj instanceof JSONObject && ((JSONObject) obj).length() == 0);
        }

        /**
         * Emits up to four keys: session-serverName, session-domain, session-userName and
         * sessionGuid, checked in argument order against the Session_Logon flags. Example: server
         * "s1" with an empty domain and SESSION_DOMAIN_MANDATORY false gives a string holding
         * session-serverName but no session-domain key. The first missing mandatory field returns
         * null before later fields are examined.
         */
        public static String generatePayloadSessionLogon(final String server,
                                                         final String domain,
                                                         final String username,
                                                         final String sessionId) {
            final JSONObject json = new JSONObject();
            try {
                if (!isNullOrEmpty(server)) {
                    json.put("session-serverName", server);
                } else if (CasEventStructureHDX.Session_Logon.SESSION_SERVER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(domain)) {
                    json.put("session-domain", domain);
                } else if (CasEventStructureHDX.Session_Logon.SESSION_DOMAIN_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(username)) {
                    json.put("session-userName", username);
                } else if (CasEventStructureHDX.Session_Logon.SESSION_USER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(sessionId)) {
                    json.put("sessionGuid", sessionId);
                } else if (CasEventStructureHDX.Session_Logon.SESSION_GUID_MANDATORY) {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG,
                    "Unable to get event specific payload info for Session.Logon event type : " +
                        e.toString());
                return null;
            }
            // If every input was empty and no flag required it, the result is the string "{}"
            // rather than null.
            return json.toString();
        }

        /**
         * Carries only type, appName and longCmdLine, checked against the Session_Launch flags;
         * unlike the other session events it has no server, domain, user or GUID keys.
         */
        public static String generatePayloadSessionLaunch(final String type,
                                                          final String appName,
                                                          final String longCmdLine) {
            final JSONObject json = new JSONObject();
            try {
                if (!isNullOrEmpty(type)) {
                    json.put("type", type);
                } else if (CasEventStructureHDX.Session_Launch.TYPE_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(appName)) {
                    json.put("appName", appName);
                } else if (CasEventStructureHDX.Session_Launch.APP_NAME_MANDATORY){
                    return null;
                }

                if (!isNullOrEmpty(longCmdLine)) {
                    json.put("longCmdLine", longCmdLine);
                } else if (CasEventStructureHDX.Session_Launch.LONG_CMD_LINE_MANDATORY) {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG,
                    "Unable to get event specific payload info for Session.Launch event type : " +
                        e.toString());
                return null;
            }
            return json.toString();
        }

        /**
         * Repeats the four session fields under the File_Download flags, then adds file details
         * read from casFileDownloadParams. That argument is used without a null check, so a null
         * there throws inside the try and ends in a logged null.
         */
        public static String generatePayloadFileDownload(final String server,
                                                         final String domain,
                                                         final String username,
                                                         final String sessionId,
                                                         final CasFileDownloadStructure casFileDownloadParams) {
            final JSONObject json = new JSONObject();
            try {
                if (!isNullOrEmpty(server)) {
                    json.put("session-serverName", server);
                } else if (CasEventStructureHDX.File_Download.SESSION_SERVER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(domain)) {
                    json.put("session-domain", domain);
                } else if (CasEventStructureHDX.File_Download.SESSION_DOMAIN_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(username)) {
                    json.put("session-userName", username);
                } else if (CasEventStructureHDX.File_Download.SESSION_USER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(sessionId)) {
                    json.put("sessionGuid", sessionId);
                } else if (CasEventStructureHDX.File_Download.SESSION_GUID_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(casFileDownloadParams.getFileName())) {
                    json.put("fileName", casFileDownloadParams.getFileName());
                } else if (CasEventStructureHDX.File_Download.FILE_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(casFileDownloadParams.getFilePath())) {
                    json.put("filePath", casFileDownloadParams.getFilePath());
                } else if (CasEventStructureHDX.File_Download.FILE_PATH_MANDATORY) {
                    return null;
                }

                // A size of zero is treated as absent, in the same way an empty string is for the
                // text fields.
                if (casFileDownloadParams.getFileSize() != 0) {
                    // Stores the size divided by 1024.0 as a floating-point value; for example,
                    // 3072 becomes 3.0 and 1500 becomes about 1.46.
                    json.put("fileSize", (casFileDownloadParams.getFileSize() / 1024.0));
                } else if (CasEventStructureHDX.File_Download.FILE_SIZE_MANDATORY) {
                    return null;
                }

                // deviceType never comes from the input. The constant "harddrive" is written
                // whenever DEVICE_TYPE_MANDATORY is set and is left out otherwise.
                if (CasEventStructureHDX.File_Download.DEVICE_TYPE_MANDATORY)
                    json.put("deviceType", "harddrive");
            } catch (Exception e) {
                Log.e(TAG,
                    "Unable to get event specific payload info for File.Download event type : " +
                        e.toString());
                return null;
            }
            return json.toString();
        }

        /**
         * Uses the same four session fields as the logon payload, checked against the Session_End
         * flags, plus a timestamp string that is stored exactly as given without parsing.
         */
        public static String generatePayloadSessionEnd(final String server,
                                                       final String domain,
                                                       final String username,
                                                       final String sessionId,
                                                       final String timestamp) {
            final JSONObject json = new JSONObject();
            try {
                if (!isNullOrEmpty(server)) {
                    json.put("session-serverName", server);
                } else if (CasEventStructureHDX.Session_End.SESSION_SERVER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(domain)) {
                    json.put("session-domain", domain);
                } else if (CasEventStructureHDX.Session_End.SESSION_DOMAIN_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(username)) {
                    json.put("session-userName", username);
                } else if (CasEventStructureHDX.Session_End.SESSION_USER_NAME_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(sessionId)) {
                    json.put("sessionGuid", sessionId);
                } else if (CasEventStructureHDX.Session_End.SESSION_GUID_MANDATORY) {
                    return null;
                }

                if (!isNullOrEmpty(timestamp)) {
                    json.put("timestamp", timestamp);
                } else if (CasEventStructureHDX.Session_End.TIMESTAMP_MANDATORY) {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG,
                    "Unable to get event specific payload info for Session.End event type : " +
                        e.toString());
                return null;
            }
            return json.toString();
        }

        /**
         * Holds only a timestamp. An empty timestamp with a false timestamp_mandatory flag yields
         * "{}", while a true flag yields null.
         */
        public static String generateSessionTerminationPayload(final String timestamp) {
            final JSONObject json = new JSONObject();
            try {
                if (!isNullOrEmpty(timestamp)) {
                    json.put("timestamp", timestamp);
                } else if (CasEventStructureHDX.Session_Termination.timestamp_mandatory) {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG,
                    "Unable to get event specific payload info for Session.Terminate event type : " +
                        e.toString());
                return null;
            }
            return json.toString();
        }
    }
}
