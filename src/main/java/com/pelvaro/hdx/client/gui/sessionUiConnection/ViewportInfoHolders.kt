package com.pelvaro.hdx.client.gui.sessionUiConnection

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo

class ViewportInfoHolders {

    companion object Factory {
        /**
         * Each call returns an independent holder starting with no viewport.
         */
        fun createHolder(): ViewportAccess {
            return object : ViewportAccess {
                override var viewportInfo: ViewportInfo? = null
            }
        }
    }
}
