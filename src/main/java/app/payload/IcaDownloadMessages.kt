/*
 * Translates numeric ICA download error codes into LaunchResultInfo values, each pairing a
 * CWA-ICADOWNLOAD code string with a readable message. A private table keyed by
 * ErrorType.errorCode holds thirty failure pairs, numbered ERR_00001 to ERR_00030. getErrorMessage
 * looks a code up there and falls back to a catch-all ERR_00031 value when the code is not a key.
 * Separate public start and success values cover the non-error outcomes of a download. All of it
 * lives in a companion object built once on first access, so every caller receives the same shared
 * instances.
 */
package app.payload

import com.pelvaro.client.Receiver.config.ErrorType

/**
 * The class has no instance state or constructor logic. Callers reach everything through the
 * companion, as in IcaDownloadMessages.getErrorMessage(code).
 */
class IcaDownloadMessages {
    /**
     * The map and the three fixed LaunchResultInfo values are created together when the companion
     * is first touched. Their data class fields are vals, so handing the same object to many
     * callers cannot let one of them alter what another sees. Keys are read from
     * ErrorType.errorCode at that moment. If two ErrorType entries ever shared an errorCode, mapOf
     * would keep only the later pair, and the earlier message could no longer be returned.
     */
    companion object {
        // Maps ErrorType error codes to their launch result code and message
        private val errorMessages: Map<Int, LaunchResultInfo> = mapOf(
            ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00001",
                        message = "Send ICA request type incorrect."
                    ),
            ErrorType.ERROR_SF_ICA_INVALID_REQUEST.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00002",
                        message = "Default ICA Invalid Request."
                    ),
            ErrorType.ERROR_SF_ICA_STORE_NULL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00003",
                        message = "Send ICA request store is null."
                    ),
            ErrorType.ERROR_SF_ICA_NO_STORE_URL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00004",
                        message = "Send ICA request store url is null."
                    ),
            ErrorType.ERROR_SF_ICA_RESOURCE_NULL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00005",
                        message = "Send ICA request with null resource parameter provide."
                    ),
            ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00006",
                        message = "Send ICA request with resource parameter provided not a valid resource type."
                    ),
            ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00007",
                        message = "Send ICA request with resource parameter provided with null ICA launch url."
                    ),
            ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00008",
                        message = "Send ICA request with null auth manager parameters."
                    ),
            ErrorType.ERROR_SF_ICA_XML_BODY_NULL.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00009",
                        message = "Send ICA request with null xml body."
                    ),
            ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00010",
                        message = "Fail to create http entity from xml body."
                    ),
            ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00011",
                        message = "Create send ICA request with authman exception."
                    ),
            ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00012",
                        message = "Execute send ICA request with authman exception."
                    ),
            ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00013",
                        message = "Check authman response with unexpected exception."
                    ),
            ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00014",
                        message = "Copy inputStream from authman with exception."
                    ),
            ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00015",
                        message = "Parse ICA document with exception."
                    ),
            ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00016",
                        message = "Get ICA document as null without raise any exception."
                    ),
            ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00017",
                        message = "Get ICA document without error but didn't get a success response."
                    ),
            ErrorType.ERROR_SF_ICA_RESOURCE_UNAVAILABLE_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00018",
                        message = "resourceunavailable error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_RESOURCE_REMOVED_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00019",
                        message = "The resource to launch either does not exist, not enabled or not visible to user."
                    ),
            ErrorType.ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00020",
                        message = "nomoreactivesessions error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_NO_LICENSE_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00021",
                        message = "The server does not have the required license to perform the requested activity."
                    ),
            ErrorType.ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00022",
                        message = "No workstations are available for this request."
                    ),
            ErrorType.ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00023",
                        message = "Server has refused connection to workstation."
                    ),
            ErrorType.ERROR_SF_ICA_MAINTENANCE_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00024",
                        message = "The requested workstation is under maintenance and is unavailable for use."
                    ),
            ErrorType.ERROR_SF_ICA_RESOURCE_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00025",
                        message = "resourceerror error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00026",
                        message = "generalapplauncherror error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_RETRY_UNKNOWN_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00027",
                        message = "unknown error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_RETRY_REBOOTING_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00028",
                        message = "rebooting error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_RETRY_RESUMING_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00029",
                        message = "resuming error in ICA file."
                    ),
            ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR.errorCode to
                    LaunchResultInfo(
                        code = "CWA-ICADOWNLOAD_ERR_00030",
                        message = "error in ICA file, but not defined."
                    )
        )

        // Start and success messages with hardcoded code and message
        val startMessage = LaunchResultInfo(
            code = "CWA-ICADOWNLOAD_START",
            message = "ICA file downloaded start"
        )
        /**
         * Public and paired with startMessage, so a caller can report both the beginning and the
         * successful end of one ICA download with fixed codes. Neither value is in the error
         * table, so getErrorMessage can never return either of them.
         */
        val successMessage = LaunchResultInfo(
            code = "CWA-ICADOWNLOAD_SUCCESS",
            message = "ICA file downloaded successfully."
        )

        /**
         * Private fallback for codes the table lacks. Its ERR_00031 code continues the numbering
         * after the last mapped entry, so a report carrying it marks an error code that has no
         * specific entry.
         */
        private val unknownErrorMessage = LaunchResultInfo(
            code = "CWA-ICADOWNLOAD_ERR_00031",
            message = "ICA file downloaded error, but error code not define."
        )

        /**
         * Uses getOrDefault, so the lookup never returns null and does not throw. A code present
         * as a key yields its paired entry; for example,
         * ErrorType.ERROR_SF_ICA_STORE_NULL.errorCode gives CWA-ICADOWNLOAD_ERR_00003 with the
         * store-is-null message. Any other Int, including the code of an ErrorType missing from
         * the table, yields the shared ERR_00031 fallback. The lookup reads the map without
         * changing it, so concurrent calls see the same results.
         */
        fun getErrorMessage(code: Int): LaunchResultInfo {
            // Directly match the code to the predefined messages
            return errorMessages.getOrDefault(code, unknownErrorMessage)
        }
    }

}
