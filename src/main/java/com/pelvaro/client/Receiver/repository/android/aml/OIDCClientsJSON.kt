/*
 * Gson model holding the client entries listed under the JSON key android.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import com.google.gson.annotations.SerializedName

data class OIDCClientsJSON(
    @SerializedName("android")
    val oidcClientsList: ArrayList<OIDCClientIdJSON>
)
