/*
 * Gson model for one OIDC client entry, mapping the JSON keys name and id.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import com.google.gson.annotations.SerializedName

data class OIDCClientIdJSON(
    @SerializedName("name")
    val name: String,
    @SerializedName("id")
    val id: String
)
