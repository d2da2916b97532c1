package com.pelvaro.client.Receiver.repository.android.aml

import v8.c_2

/**
 * Only the "android" list of clients is read from the oidc_clients object.
 */
data class OIDCClientsJSON(
    @c_2("android")
    val oidcClientsList: ArrayList<OIDCClientIdJSON>
)
