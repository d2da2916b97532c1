/*
 * Builds the SDK by first creating a DefaultMdmUtils from the context and logger, then passing it
 * with the URL, client and logger into MdmSdkImpl.
 */
package com.pelvaro.mdm.api

import android.content.Context
import contracts.HttpClient
import contracts.MdmLogger
import com.pelvaro.mdm.api.impl.DefaultMdmUtils
import com.pelvaro.mdm.api.impl.MdmSdkImpl
import java.net.URL

class MdmSdkFactory : MdmSdkAbstractFactory {

    override fun createMdmSdk(
        context: Context,
        baseUrl: URL,
        httpClient: HttpClient,
        logger: MdmLogger
    ): MdmSdk {
        // The context reaches MdmSdkImpl only through the utilities object, and each call builds a
        // new utilities instance instead of reusing one.
        return MdmSdkImpl(baseUrl, httpClient, logger, createMdmUtils(context, logger))
    }

    override fun createMdmUtils(context: Context, logger: MdmLogger): MdmUtils {
        return DefaultMdmUtils(context, logger)
    }
}
