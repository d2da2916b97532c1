package com.pelvaro.client.Receiver.common

import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper

object KeyObfuscator {
    const val keyLength = 8
    private var enabled = true

    /**
     * Returns the key unchanged when enabled is false; enabled never changes here.
     */
    fun obfuscateKey(key: String): String {

        return if (enabled)
            CtxObfuscationHelper.unobfuscate(key)
        else
            key
    }
}
