package com.pelvaro.gacsclientlib.model

import com.pelvaro.network.authDelegate.UrlComponents

/**
 * The type of the result for a successful public settings fetch.
 *
 * @property [citrixCloudCustomerId] The citrixCloudCustomerId from backend
 * @property [migrationUrlInfo] The migration urls for on-prem stores
 * @property [url] The settingsURL to be used for authentication
 * @property [requiresClientAuthentication] Describes whether the settings must
 * be fetched before authentication
 * @property [settingType] The setting type returned by the backend
 * @property [settingsPayloadString] The payload sent back by the backend
 */
public data class PublicSuccessResult(
    val citrixCloudCustomerId: String,
    val migrationUrlInfo: GacsUrlInfo,
    val url: UrlComponents,
    val requiresClientAuthentication: Boolean,
    val settingType: String,
    val settingsPayloadString: String,
)
