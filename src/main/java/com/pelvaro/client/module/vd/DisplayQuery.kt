package com.pelvaro.client.module.vd

/**
 * The module that owns the session display answers the stack's questions about it.
 */
interface DisplayQuery {
    fun getColorMode(): Int

    fun getHostModuleName(): String
}
