/*
 * Holds the fixed command ids, versions, setting keys and limits of the CTXEUEM virtual channel,
 * plus two mutable values, durationIds and bindComplete, that exist once per process because the
 * object is a singleton.
 */
package com.pelvaro.client.module.vd.euem

object EuemVcConstants {
    const val CTXEUME_VIRTUAL_CHANNEL_NAME: String = "CTXEUEM"
    /**
     * Command ids run from 0 to 9 without gaps, one per channel message kind.
     */
    const val CMD_BIND_REQUEST: Int = 0
    const val CMD_BIND_RESPONSE: Int = 1
    const val CMD_BIND_COMMIT: Int = 2
    const val CMD_PKT_SETTINGS: Int = 3
    const val CMD_PKT_CONNECTION_ID: Int = 4
    const val CMD_PKT_ROUNDTRIP_START: Int = 5
    const val   CMD_PKT_ROUNDTRIP_ABORT: Int = 6
    const val  CMD_PKT_ICA_RESULT: Int = 7
    const val CMD_PKT_AUTORECONNECT: Int = 8
    const val  CMD_PKT_CLIENT_STARTUP_TIMES: Int = 9
    const val CLIENT_SHARED_SESSION: Int = 0
    const val CLIENT_NEW_SESSION: Int = 1
    /**
     * Keeps only the low eight bits of a sequence number, so 0x1234 masked gives 0x34.
     */
    const val ROUNDTRIP_SEQ_MASK: Int = 0x000000FF

    const val EUEMVD_INITIAL_RELEASE_VERSION: Int = 2
    const val EUEMVD_PRE_RELEASE_VERSION: Int = 1
    const val EUEMVD_CURRENT_VERSION: Int = 3
    const val EUEMVD_GENERIC_METRICS_VERSION: Int = 4


    const val EUEMVD_VERSION_CAPABILITY_ID: Int = 1
    const val EUEMVD_SETTING_ICA_ROUNDTRIP_PERIOD: Int = 0
    const val EUEMVD_SETTING_ICA_ROUNDTRIP_WHEN_IDLE: Int = 1
    const val EUEMVD_SETTING_CLIENT_METRICS_PERIOD: Int = 2
    const val EUEMVD_SETTING_CLIENT_LOCATION_ENABLED: Int = 3

    const val EUEMVD_RECONNECT_CGP: Int = 1
    const val EUEMVD_RECONNECT_TOKEN: Int = 2

    const val EUEMVD_PKT_METRICS_START: Int = 10
    const val EUEMVD_PKT_METRICS_EXTEND: Int = 11
    const val MAX_JSON_PAYLOAD_SIZE: Int = 299
    /**
     * Each Int id here equals the index of the same-named entry in durationIds; for example, IFDCD
     * is 9 and durationIds[9] is "IFDCD".
     */
    const val SCD: Int = 0
    const val INITIAL_PROG: String = "InitialProgram"
    const val LAUNCH_MEACHANISM: String = "Launcher"
    const val startSCD: String = "startSCD"
    const  val IFDCD: Int = 9
    const val SLCD: Int = 10
    const  val SCCD: Int = 11
    const val SCTW_HIGH: Int = 14
    const val SCTW_LOW: Int = 15
    const val SCTM_HIGH: Int = 16
    const val SCTM_LOW: Int = 17
    /**
     * Holds eighteen names; because the array is a var and mutable, reordering it changes what the
     * index constants above resolve to.
     */
    var durationIds: Array<String> = arrayOf("SCD", "AECD", "COCD", "RECD", "REWD", "NRCD", "NRWD", "TRWD", "LPWD",
        "IFDCD", "SLCD", "SCCD", "CFDCD", "BUCC", "SCTW_HIGH", "SCTW_LOW", "SCTM_HIGH", "SCTM_LOW")

    /**
     * Global state: any code that writes this flag affects every reader in the process.
     */
    var bindComplete: Boolean = false

    enum class EUEMVD_METRIC_TYPES {
        EUEMVD_ENDPOINT_METRICS,
        EUEMVD_STARTUP_METRICS,
        EUEMVD_LOGON_INFO,
        EUEMVD_METRIC_TYPE_3
    }
}
