/*
 * Creates ViewportAccess objects that each keep one ViewportInfo in memory, starting as null, and
 * each call to create returns a separate holder with its own value.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo

class ViewportInfoHolders {

    companion object {
        fun create(): ViewportAccess {
            return object : ViewportAccess {
                private var info: ViewportInfo? = null

                override fun getViewportInfo(): ViewportInfo? = info

                override fun setViewportInfo(viewportInfo: ViewportInfo?) {
                    info = viewportInfo
                }
            }
        }
    }
}
