package com.pelvaro.authmanagerlite.data.model

import v8.c_2

/**
 * Data class to hold the error payload.
 */
internal data class ErrorBody(@c_2("error") val error: String)
