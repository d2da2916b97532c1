/*
 * Holds a response body stream together with a PNAError, and converts between server error codes,
 * PNAError values and ErrorType. Both conversions use static TreeMaps that the enum fills on first
 * use, when they are empty, and reuses on every later call. fromCode turns a code string, such as
 * the DPErrorId value that AMUtils.getPnaError reads on status 500, into a PNAError. toErrorType
 * turns that PNAError into its ErrorType.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.client.Receiver.config.ErrorType;

import java.io.InputStream;
import java.util.TreeMap;

public class PNAResponse {
    /**
     * Keys are compared ignoring case, so "ResourceUnavailable" and "resourceunavailable" find the
     * same entry.
     */
    private static final TreeMap errorsByCode = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keyed by PNAError and ordered by the enum's natural order, which is declaration order.
     */
    private static final TreeMap errorTypes = new TreeMap<>();
    private final PNAError error;
    private final InputStream stream;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public PNAResponse(InputStream stream, PNAError error) {
        this.stream = stream;
        this.error = error;
    }

    public PNAError getError() {
        return this.error;
    }

    public InputStream getStream() {
        return this.stream;
    }

    /**
     * These package-level accessors let the nested enum fill and read the maps.
     */
    static TreeMap getErrorTypes() {
        return errorTypes;
    }

    static TreeMap getErrorsByCode() {
        return errorsByCode;
    }

    public enum PNAError {
        UNSPECIFIED,
        BAD_CREDENTIALS,
        NO_CONFIG_FILE,
        RESOURCE_UNAVAILABLE,
        APPLICATION_REMOVED,
        SESSION_LIMIT_REACHED,
        ACCOUNT_DISABLED,
        ACCOUNT_LOCKED,
        CHANGE_CREDENTIALS,
        EXPIRED_CREDENTIALS,
        INVALID_LOG_ON_HOURS,
        NO_AVAILABLE_WORKSTATION,
        UNKNOWN_OTHER_ERROR,
        OPERATION_IN_PROGRESS,
        CONNECTION_REFUSED,
        IN_MAINTENANCE;

        /**
         * Codes not in the table map to UNSPECIFIED. Matching ignores case, so
         * "WorkstationInMaintenance" gives IN_MAINTENANCE.
         */
        public static PNAError fromCode(String code) {
            // The table is filled only when it is empty, so the first call builds it and later
            // calls only look up.
            if (PNAResponse.getErrorsByCode().isEmpty()) {
                PNAResponse.getErrorsByCode().put("charlotteerrorunspecified", UNSPECIFIED);
                PNAResponse.getErrorsByCode().put("charlotteerrorbadcredentials", BAD_CREDENTIALS);
                PNAResponse.getErrorsByCode().put("noconfigurationfile", NO_CONFIG_FILE);
                PNAResponse.getErrorsByCode().put("resourceunavailable", RESOURCE_UNAVAILABLE);
                PNAResponse.getErrorsByCode().put("appremoved", APPLICATION_REMOVED);
                PNAResponse.getErrorsByCode().put("activesessionlimitreached", SESSION_LIMIT_REACHED);
                PNAResponse.getErrorsByCode().put("charlotteerroraccountdisabled", ACCOUNT_DISABLED);
                PNAResponse.getErrorsByCode().put("charlotteerroraccountlockedout", ACCOUNT_LOCKED);
                PNAResponse.getErrorsByCode().put("charlotteerrorcredentialsmustchange", CHANGE_CREDENTIALS);
                PNAResponse.getErrorsByCode().put("charlotteerrorcredentialsexpired", EXPIRED_CREDENTIALS);
                PNAResponse.getErrorsByCode().put("charlotteerrorinvalidlogonhours", INVALID_LOG_ON_HOURS);
                PNAResponse.getErrorsByCode().put("noavailableworkstation", NO_AVAILABLE_WORKSTATION);
                PNAResponse.getErrorsByCode().put("charlotteerrorother", UNKNOWN_OTHER_ERROR);
                PNAResponse.getErrorsByCode().put("operationinprogress", OPERATION_IN_PROGRESS);
                PNAResponse.getErrorsByCode().put("workstationconnectionrefused", CONNECTION_REFUSED);
                PNAResponse.getErrorsByCode().put("workstationinmaintenance", IN_MAINTENANCE);
            }
            return PNAResponse.getErrorsByCode().containsKey(code) ? (PNAError) PNAResponse.getErrorsByCode().get(code) : UNSPECIFIED;
        }

        /**
         * Every constant has its own ErrorType entry, so the ERROR_PNA_RESPONSE_UNSPECIFIED
         * fallback applies only to a constant left out of the table.
         */
        public ErrorType toErrorType() {
            // Filled on first use, in the same way as the code table in fromCode.
            if (PNAResponse.getErrorTypes().isEmpty()) {
                PNAResponse.getErrorTypes().put(UNSPECIFIED, ErrorType.ERROR_PNA_RESPONSE_UNSPECIFIED);
                PNAResponse.getErrorTypes().put(BAD_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_BAD_CREDENTIALS);
                PNAResponse.getErrorTypes().put(NO_CONFIG_FILE, ErrorType.ERROR_PNA_RESPONSE_NO_CONFIG_FILE);
                PNAResponse.getErrorTypes().put(RESOURCE_UNAVAILABLE, ErrorType.ERROR_PNA_RESPONSE_RESOURCE_UNAVAILABLE);
                PNAResponse.getErrorTypes().put(APPLICATION_REMOVED, ErrorType.ERROR_PNA_RESPONSE_APPLICATION_REMOVED);
                PNAResponse.getErrorTypes().put(SESSION_LIMIT_REACHED, ErrorType.ERROR_PNA_RESPONSE_SESSION_LIMIT_REACHED);
                PNAResponse.getErrorTypes().put(ACCOUNT_DISABLED, ErrorType.ERROR_PNA_RESPONSE_ACCOUNT_DISABLED);
                PNAResponse.getErrorTypes().put(ACCOUNT_LOCKED, ErrorType.ERROR_PNA_RESPONSE_ACCOUNT_LOCKED);
                PNAResponse.getErrorTypes().put(CHANGE_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_CHANGE_CREDENTIALS);
                PNAResponse.getErrorTypes().put(EXPIRED_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_EXPIRED_CREDENTIALS);
                PNAResponse.getErrorTypes().put(INVALID_LOG_ON_HOURS, ErrorType.ERROR_PNA_RESPONSE_INVALID_LOG_ON_HOURS);
                PNAResponse.getErrorTypes().put(NO_AVAILABLE_WORKSTATION, ErrorType.ERROR_PNA_RESPONSE_NO_AVAILABLE_WORKSTATION);
                PNAResponse.getErrorTypes().put(UNKNOWN_OTHER_ERROR, ErrorType.ERROR_PNA_RESPONSE_UNKNOWN_OTHER_ERROR);
                PNAResponse.getErrorTypes().put(OPERATION_IN_PROGRESS, ErrorType.ERROR_PNA_RESPONSE_OPERATION_IN_PROGRESS);
                PNAResponse.getErrorTypes().put(CONNECTION_REFUSED, ErrorType.ERROR_PNA_RESPONSE_CONNECTION_REFUSED);
                PNAResponse.getErrorTypes().put(IN_MAINTENANCE, ErrorType.ERROR_PNA_RESPONSE_IN_MAINTENANCE);
            }
            return PNAResponse.getErrorTypes().containsKey(this) ? (ErrorType) PNAResponse.getErrorTypes().get(this) : ErrorType.ERROR_PNA_RESPONSE_UNSPECIFIED;
        }
    }
}
