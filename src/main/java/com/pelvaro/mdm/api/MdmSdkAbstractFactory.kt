package com.pelvaro.mdm.api

import android.content.Context
import app.logging.HttpClient2
import app.logging.Logger2
import java.net.URL

/**
 * Builds the SDK and its utilities so callers can swap implementations.
 */
interface MdmSdkAbstractFactory {
    fun createMdmSdk(
        context: Context,
        baseUrl: URL,
        httpClient: HttpClient2,
        logger: Logger2
    ): MdmSdk

    fun createMdmUtils(
        context: Context,
        logger: Logger2
    ): MdmUtils
}
