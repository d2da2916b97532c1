package com.pelvaro.mdm.api.enums

/**
 * Android Enterprise Profile Mode enumeration
 */
enum class AndroidEnterpriseProfileMode {
    /** Personal organization */
    PERSONAL,

    /** Work profile organization */
    WORK,

    /** Fully managed Android for Work owned (device owner) */
    DEVICE_OWNER,

    /** Dedicated (COSU) device */
    DEDICATED_DEVICE,

    /** Android Enterprise legacy Device Admin */
    LEGACY_DEVICE_ADMIN
}
