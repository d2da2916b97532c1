/*
 * Declares lookups that turn a numeric CGP code or a string StoreFront code into error details,
 * given delegates for message parameters and analytics and a locale provider.
 */
package com.pelvaro.errormapper

import com.pelvaro.errormapper.internal.ICtxLocaleProvider

/**
 * Maps CGP and StoreFront error codes to error details.
 */
interface CtxErrorMapper {
    fun getCGPErrorDetails(errorCode: Int, localizationDelegate: ICtxLocalizationParameterDelegate, analyticsDelegate: ICtxErrorAnalyticsDelegate, localeProvider: ICtxLocaleProvider): ICtxErrorDetails

    fun getStoreFrontErrorDetails(errorCode: String, localizationDelegate: ICtxLocalizationParameterDelegate, analyticsDelegate: ICtxErrorAnalyticsDelegate, localeProvider: ICtxLocaleProvider): ICtxErrorDetails
}
