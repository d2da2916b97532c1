package com.pelvaro.client.Receiver.repository.android.aml

import v8.c_2

/**
 * Each field maps to the JSON key named in its annotation, so renaming a property does not change
 * the wire format.
 */
data class OIDCClientIdJSON(
    @c_2("name")
    val name: String,
    @c_2("id")
    val id: String
)
