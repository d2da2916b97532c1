/*
 * Declares how the SDK objects are built: the SDK needs a context, base URL, HTTP client and
 * logger, while the utilities need only a context and logger.
 */
package com.pelvaro.mdm.api

import android.content.Context
import contracts.HttpClient
import contracts.MdmLogger
import java.net.URL

interface MdmSdkAbstractFactory {
    fun createMdmSdk(
        context: Context,
        baseUrl: URL,
        httpClient: HttpClient,
        logger: MdmLogger
    ): MdmSdk

    fun createMdmUtils(
        context: Context,
        logger: MdmLogger
    ): MdmUtils
}
