package com.pelvaro.client.Receiver.calraNia.CommonErrorSDK

import app.analytics.AnalyticsTracker
import com.pelvaro.errormapper.ICtxErrorDetails
import errormapping.ErrorMapper
import errormapping.ErrorMapperFactory
import errors.ErrorAnalyticsDelegate
import errors.LocalizationParameterDelegate

class CommonErrorSdkManager {

    companion object {
        @Volatile
        private var instance: CommonErrorSdkManager? = null

        fun getInstance(): CommonErrorSdkManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // null check inside the lock stops two threads each building a manager.
            return instance ?: synchronized(this) {
                instance ?: CommonErrorSdkManager().also {
                    instance = it
                }
            }
        }
    }

    private val tag = "CommonErrorSdkManager"

    /**
     * Built on first report, not when the singleton is created.
     */
    private val errorMapper: ErrorMapper by lazy {
        ErrorMapperFactory.create(LocalizationParameterDelegate(), ErrorAnalyticsDelegate())
    }


    fun reportCgpError(code: Int): ICtxErrorDetails? {
        AnalyticsTracker.getInstance().trackEvent("Inspect_Connection", "CGP Error")
        // The mapped details are not handed back to the caller.
        errorMapper.mapCgpError(code)
        // Always returns null, whatever the mapper produced.
        return null
    }

    fun reportStoreFrontError(errorCode : String) : ICtxErrorDetails? {
        AnalyticsTracker.getInstance().trackEvent("Inspect_Connection", "StoreFront Error")
        // Analytics event is sent before mapping, so it is tracked even if mapping throws.
        errorMapper.mapStoreFrontError(errorCode)
        return null
    }
}
