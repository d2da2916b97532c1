package com.pelvaro.gacsclientlib.enums

/**
 * Values for input channel queryParam.
 *
 * @property [PRODUCTION] Specifies production channel
 * @property [TEST] Specifies test channel
 */
public enum class GacsChannel {
    /**
     * Entries carry no explicit values, so declaration order fixes each ordinal; reordering
     * changes ordinal-based comparisons.
     */
    PRODUCTION,
    TEST,
}
