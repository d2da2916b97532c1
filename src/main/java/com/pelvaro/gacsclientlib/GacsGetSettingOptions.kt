/*
 * Holds the options for a settings query, which are a fallback choice and a document type. The
 * defaults are NO_FALLBACK and UNKNOWN.
 */
package com.pelvaro.gacsclientlib

import com.pelvaro.gacsclientlib.enums.GacsGetFallbackOption
import com.pelvaro.gacsclientlib.enums.GacsGetSettingDocumentType

data class GacsGetSettingOptions(
    private val fallback: GacsGetFallbackOption = GacsGetFallbackOption.NO_FALLBACK,
    private val docType: GacsGetSettingDocumentType = GacsGetSettingDocumentType.UNKNOWN
) {
    /**
     * Two option objects are equal exactly when both fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GacsGetSettingOptions) return false

        if (fallback != other.fallback) return false
        if (docType != other.docType) return false

        return true
    }

    /**
     * Combines the two fields as 31 times the fallback hash plus the docType hash. This keeps
     * equal objects hashing equally.
     */
    override fun hashCode(): Int {
        var result = fallback.hashCode()
        result = 31 * result + docType.hashCode()
        return result
    }
}
