package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data class to hold the error payload.
 */
internal data class ErrorBody(@SerializedName("error") val error: String)
