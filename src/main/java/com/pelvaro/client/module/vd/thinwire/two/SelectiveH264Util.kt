package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.hdx.client.util.BooleanSource

class SelectiveH264Util {
    companion object {
        @JvmStatic
        val isSelectiveH264Enabled: Boolean
            get() = isSelectiveH264EnabledSupplier.asBoolean

        /**
         * Replaceable source; it defaults to enabled.
         */
        @JvmStatic
        var isSelectiveH264EnabledSupplier: BooleanSource = BooleanSource { // This should be the default value if it was not overriden
            true
        }
    }
}
