/*
 * Records an analytics event for each CGP or StoreFront error code it is given and passes the code
 * to the error mapper. One process-wide instance holds that mapper, lazily created localization
 * and analytics delegates, and a locale provider.
 */
package com.pelvaro.client.Receiver.calraNia.CommonErrorSDK

import app.analytics.AnalyticsTracker
import com.pelvaro.errormapper.CtxErrorMapper
import com.pelvaro.errormapper.ICtxErrorDetails
import com.pelvaro.errormapper.internal.CtxErrorMapperJNIImpl
import com.pelvaro.errormapper.internal.ICtxLocaleProvider
import errors.ErrorAnalyticsDelegate
import errors.LocalizationParameterDelegate

class CommonErrorSdkManager {

    companion object {
        @Volatile
        private var instance: CommonErrorSdkManager? = null

        fun getInstance(): CommonErrorSdkManager {
            return instance ?: synchronized(this) {
                instance ?: CommonErrorSdkManager().also {
                    instance = it
                }
            }
        }
    }

    private val tag = "CommonErrorSdkManager"

    /**
     * Built on the first report call, not when the singleton is created.
     */
    private val errorMapper: CtxErrorMapper by lazy { CtxErrorMapperJNIImpl() }
    private val localizationDelegate by lazy { LocalizationParameterDelegate() }
    private val analyticsDelegate by lazy { ErrorAnalyticsDelegate() }
    /**
     * Overrides nothing, so the interface's default members supply every locale value.
     */
    private val localeProvider = object : ICtxLocaleProvider {}


    fun reportCgpError(code: Int): ICtxErrorDetails? {
        AnalyticsTracker.getInstance().trackEvent("Inspect_Connection", "CGP Error")
        // The mapped details are not handed back to the caller.
        errorMapper.getCGPErrorDetails(code, localizationDelegate, analyticsDelegate, localeProvider)
        return null
    }

    fun reportStoreFrontError(errorCode : String) : ICtxErrorDetails? {
        AnalyticsTracker.getInstance().trackEvent("Inspect_Connection", "StoreFront Error")
        errorMapper.getStoreFrontErrorDetails(errorCode, localizationDelegate, analyticsDelegate, localeProvider)
        return null
    }
}
