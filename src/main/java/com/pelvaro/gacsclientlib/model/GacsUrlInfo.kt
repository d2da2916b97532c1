package com.pelvaro.gacsclientlib.model

/**
 * The value of the migrationUrlInfo queryParam.
 *
 * @property [name] The provided name
 * @property [migrationUrls] The list of migration URLs
 */
public data class GacsUrlInfo (
    val name: String,
    val migrationUrls: List<MigrationUrl>,
)
