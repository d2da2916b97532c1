package com.pelvaro.gacsclientlib.enums

/**
 * Describes how to fetch settings when public settings are prioritized.
 */
public enum class GacsGetSettingDocumentType {
    /**
     * Fetch public settings.
     */
    PUBLIC,

    /**
     * Fetch the most authoritative document.
     */
    PRIVATE,

    /**
     * Use the document type configured in this Configuration.
     */
    UNKNOWN,
}
