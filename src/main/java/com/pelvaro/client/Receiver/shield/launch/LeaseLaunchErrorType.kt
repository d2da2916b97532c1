package com.pelvaro.client.Receiver.shield.launch

/**
 * The reasons a connection-lease launch fails, with the status code the lease service reports.
 * Known codes: INITIALIZATION_FAIL and CLIENT_ERROR_CGP_INIT_FAILED..CLIENT_ERROR_CLXMTP_FAILED as
 * the lease service's own error table (2000-2004), CLIENT_ERROR_COULD_NOT_READ_LEASEFILE (3002).
 * The other codes are not known: they are numbered on from the nearest known code, in declaration
 * order (the service's own failures after its UNKNOWN_ERROR 1, the client errors on from 2004 and
 * from 3002).
 */
enum class LeaseLaunchErrorType(val code: Int, val errorMessage: String) {
    CLMSERVICE_CRASH(2, "Lease service crashed"),
    CLMSERVICE_BIND_FAILED(3, "Could not bind to the lease service"),
    CLMSERVICE_ERROR_PARAMETER_MISSED_FROM_MSG(4, "Parameter missing from the lease service message"),
    CLMSERVICE_ERROR_MSG_CODE_MISMATCH(5, "Lease service message code mismatch"),
    INITIALIZATION_FAIL(2000, "Lease launch initialization failed"),
    CLIENT_ERROR_CGP_INIT_FAILED(2001, "CGP initialization failed"),
    CLIENT_ERROR_CGP_NETWORK_FAILED(2002, "CGP network failure"),
    CLIENT_ERROR_INVALID_ICA_FILE(2003, "Invalid ICA file"),
    CLIENT_ERROR_CLXMTP_FAILED(2004, "CLXMTP failed"),
    CLIENT_ERROR_LEASEFILE_VERSION_MISMATCH(2005, "Lease file version mismatch"),
    CLIENT_ERROR_CLIENT_SIGNATURE_NOTFOUND(2006, "Client signature not found"),
    CLIENT_ERROR_CLISPUBKEYFILE_NOTFOUND(2007, "Lease service public key file not found"),
    CLIENT_ERROR_PUBKEYFILE_EMPTY(2008, "Public key file empty"),
    CLIENT_ERROR_CLIS_SIGNATURE_NOTFOUND(2009, "Lease service signature not found"),
    CLIENT_ERROR_ROTPUBKEYFILE_NOTFOUND(2010, "Root of trust public key file not found"),
    CLIENT_ERROR_CLIS_SIGNATUREVALIDATION_FAILED(2011, "Lease service signature validation failed"),
    CLIENT_ERROR_ROT_SIGNATUREVALIDATION_FAILED(2012, "Root of trust signature validation failed"),
    CLIENT_ERROR_SIGNATUREVALIDATION_FAILED(2013, "Signature validation failed"),
    CLIENT_ERROR_DECRYPTION_FAILED(2014, "Decryption failed"),
    CLIENT_ERROR_NO_LEASEFILE_PRESENT(3001, "No lease file present"),
    CLIENT_ERROR_COULD_NOT_READ_LEASEFILE(3002, "Could not read lease file"),
    CLIENT_ERROR_NO_ZONEFOUND(3003, "No zone found"),
    CLIENT_ERROR_CONNECTIONDETAIL_MISSING(3004, "Connection detail missing"),
    CLIENT_ERROR_ICAFILE_EMPTY(3005, "ICA file empty"),
    CLIENT_ERROR_CONNECTIONLEASE_EXPIRED(3006, "Connection lease expired"),
    CLIENT_ERROR_CONNECTIONLEASE_INVALID(3007, "Connection lease invalid"),
    CLIENT_ERROR_NO_VSR(3008, "No VSR"),
    CLIENT_ERROR_VSR_INVALID(3009, "VSR invalid"),
    CLIENT_ERROR_PARAMETER_MISSING(3010, "Parameter missing"),
    CLIENT_ERROR_LEASEVALIDATION_FAILED(3011, "Lease validation failed"),
    CLIENT_ERROR_RUNOUTOF_HOST_INALLZONE(3012, "Ran out of hosts in all zones"),
    CLIENT_ERROR_VSR_DENY_FOR_OTHER_REASON(3013, "VSR denied for another reason"),
    CLIENT_ERROR_ENDPOINT_TIMEOUT(3014, "Endpoint timeout"),
    LEASE_ERROR_CODE_INVALID(-1, "Invalid lease error code");

    companion object {
        /** The type with this code; LEASE_ERROR_CODE_INVALID for a code no type has. */
        @JvmStatic
        fun fromCode(code: Int): LeaseLaunchErrorType = values().firstOrNull { it.code == code } ?: LEASE_ERROR_CODE_INVALID
    }
}
