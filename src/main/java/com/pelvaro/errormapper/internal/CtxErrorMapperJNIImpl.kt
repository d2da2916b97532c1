/*
 * Implements CtxErrorMapper with native methods. Each lookup, by numeric CGP code or by string
 * StoreFront code, goes into the ctxerrormapper library along with delegates for localization,
 * analytics and locale.
 */
package com.pelvaro.errormapper.internal

import com.pelvaro.errormapper.ICtxErrorAnalyticsDelegate
import com.pelvaro.errormapper.ICtxErrorDetails
import com.pelvaro.errormapper.ICtxLocalizationParameterDelegate
import com.pelvaro.errormapper.CtxErrorMapper

class CtxErrorMapperJNIImpl : CtxErrorMapper {

    companion object {
        /**
         * Runs when the class is initialized, before any external method can be called; a missing
         * library throws UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("ctxerrormapper")
        }
    }

    override external fun getCGPErrorDetails(errorCode: Int, localizationDelegate: ICtxLocalizationParameterDelegate, analyticsDelegate: ICtxErrorAnalyticsDelegate, localeProvider: ICtxLocaleProvider): ICtxErrorDetails

    override external fun getStoreFrontErrorDetails(errorCode: String, localizationDelegate: ICtxLocalizationParameterDelegate, analyticsDelegate: ICtxErrorAnalyticsDelegate, localeProvider: ICtxLocaleProvider): ICtxErrorDetails
}
