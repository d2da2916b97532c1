/*
 * Runs native unit tests and returns their byte output decoded as a string in the platform default
 * charset, optionally wrapping the run with native coverage setup before and a coverage write
 * after.
 */
package com.pelvaro.shield.crypto.coverage

import android.content.Context

class CtxCryptoCoverageNative {

    companion object {
        external fun startGoogleTestsNative(ctx: Context): ByteArray
        external fun initializeNativeCodeCoverage()
        external fun writeCoverage()

        fun startUnitTestsWithOutCoverage(ctx: Context): String {
            val resultJson = startGoogleTestsNative(ctx)
            return String(resultJson)
        }

        fun startUnitTestsWithCoverage(ctx: Context): String {
            // Coverage is set up before the tests start so that their native execution is
            // recorded.
            initializeNativeCodeCoverage()
            val resultJson = startGoogleTestsNative(ctx)
            writeCoverage()
            return String(resultJson)
        }
    }

}
