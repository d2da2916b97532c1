/*
 * Records the outcome of a launch request: a fixed status, a result type, an error code, ICA text
 * and a message. The status is given once at construction, while the other fields start null and
 * are filled through setters as a response is read. Error text is mapped to ErrorType constants by
 * two separate setters, one for plain codes and one for extended codes; both write the same field,
 * so whichever runs last decides getError. Every string-to-constant mapping lower-cases its input
 * first and falls back to a failure or error value for text it does not know.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.config.ErrorType;

public class SFICADocument {
    /**
     * Final and fixed at construction; unlike the other fields it cannot change once the document
     * exists.
     */
    private final StatusType statusType;
    private ResultType resultType;
    /**
     * Null until setErrorFromCode or setExtendedError runs.
     */
    private ErrorType error;
    private String ica;
    private String message;

    public SFICADocument(StatusType type) {
        statusType = type;
    }

    public ErrorType getError() {
        return error;
    }

    public String getIca() {
        return ica;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getMessage() {
        return message;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public void setErrorFromCode(String typeAttrib) {
        // Example: "NotLicensed" lower-cases to "notlicensed" and gives
        // ERROR_SF_ICA_NO_LICENSE_ERROR; any unlisted code gives ERROR_SF_ICA_UNKNOWN_ERROR. A
        // null code throws here and leaves error unchanged.
        String internalValue = typeAttrib.toLowerCase();
        switch (internalValue) {
            case "appremoved":
                error = ErrorType.ERROR_SF_ICA_RESOURCE_REMOVED_ERROR;
                break;
            case "workstationinmaintenance":
                error = ErrorType.ERROR_SF_ICA_MAINTENANCE_ERROR;
                break;
            case "couldnotconnecttoworkstation":
                error = ErrorType.ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR;
                break;
            case "resourceerror":
                error = ErrorType.ERROR_SF_ICA_RESOURCE_ERROR;
                break;
            case "notlicensed":
                error = ErrorType.ERROR_SF_ICA_NO_LICENSE_ERROR;
                break;
            case "rebooting":
                // The rebooting, resuming and unknown codes map to the RETRY-named error
                // constants, distinct from the plain unknown error chosen by the default branch.
                error = ErrorType.ERROR_SF_ICA_RETRY_REBOOTING_ERROR;
                break;
            case "resuming":
                error = ErrorType.ERROR_SF_ICA_RETRY_RESUMING_ERROR;
                break;
            case "unknown":
                error = ErrorType.ERROR_SF_ICA_RETRY_UNKNOWN_ERROR;
                break;
            case "generalapplauncherror":
                error = ErrorType.ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR;
                break;
            case "resourceunavailable":
                error = ErrorType.ERROR_SF_ICA_RESOURCE_UNAVAILABLE_ERROR;
                break;
            case "nomoreactivesessions":
                error = ErrorType.ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR;
                break;
            case "unavailabledesktop":
                error = ErrorType.ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR;
                break;
            default:
                error = ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR;
                break;
        }

    }

    public void setExtendedError(String typeAttrib) {
        // Matches hyphenated codes, e.g. "Session-Limit-Reached" gives
        // ERROR_SF_EXTENDED_ERROR_SESSION_LIMIT_REACHED; unknown text gives the same
        // ERROR_SF_ICA_UNKNOWN_ERROR as setErrorFromCode, overwriting any error set earlier.
        String internalValue = typeAttrib.toLowerCase();
        switch (internalValue) {
            case "max-per-entitlement-instances-exceeded":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_ENTITLEMENT_INSTANCE_EXCEEDED;
                break;
            case "prepare-result-credentials-type-not-supported":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_CREDENTIALS_TYPE_NOT_SUPPORTED;
                break;
            case "max-per-machine-instances-exceeded":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_MACHINE_INSTANCE_EXCEEDED;
                break;
            case "prepare-result-protocol-mismatch":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_PROTOCOL_MISMATCH;
                break;
            case "no-connection-to-vda":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_NO_CONNECTION_TO_VDA;
                break;
            case "max-per-user-instances-exceeded":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_USER_INSTANCE_EXCEEDED;
                break;
            case "prepare-result-failed":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_FAILED;
                break;
            case "max-total-instances-exceeded":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_TOTAL_INSTANCE_EXCEEDED;
                break;
            case "prepare-result-overloaded":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_OVERLOADED;
                break;
            case "session-limit-reached":
                error = ErrorType.ERROR_SF_EXTENDED_ERROR_SESSION_LIMIT_REACHED;
                break;
            default:
                error = ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR;
                break;
        }

    }

    public void setIca(String ica) {
        this.ica = ica;
    }

    public void setResultType(String type) {
        // Parsed case-insensitively; text other than error, ica or retry is stored as ERROR.
        resultType = ResultType.fromString(type);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        String NL = "\n";
        return "SFICADocument{" + NL +
                "mStatusType=" + statusType +
                ", mResultType=" + resultType +
                ", mError=" + error +
                ", mICA='" + ica + NL + NL + '}' + NL;
    }

    /**
     * Callers obtain a value through fromString and pass it to the constructor; unknown status
     * text becomes FAILURE.
     */
    public enum StatusType {

        SUCCESS,
        RETRY,
        FAILURE;

        public static StatusType fromString(String statusType) {
            String internalValue = statusType.toLowerCase();
            // FAILURE is both the starting value and the default branch, so only "success" and
            // "retry", in any letter case, give another status.
            StatusType st = FAILURE;
            switch (internalValue) {
                case "success":
                    st = SUCCESS;
                    break;
                case "retry":
                    st = RETRY;
                    break;
                case "failure":
                    st = FAILURE;
                    break;
                default:
                    st = FAILURE;
                    break;
            }
            return st;
        }
    }

    public enum ResultType {
        /**
         * ResultType: ICA File
         */
        ICA,
        /**
         * ResultType: Retry
         */
        RETRY,
        /**
         * ResultType: Error
         */
        ERROR;

        public static ResultType fromString(String resultType) {
            String internalValue = resultType.toLowerCase();
            // Example: "ICA" becomes ICA, "Retry" becomes RETRY, and anything else, including
            // "error", becomes ERROR.
            ResultType rt = ERROR;
            switch (internalValue) {
                case "error":
                    rt = ERROR;
                    break;
                case "ica":
                    rt = ICA;
                    break;
                case "retry":
                    rt = RETRY;
                    break;
                default:
                    rt = ERROR;
                    break;
            }
            return rt;
        }
    }
}
