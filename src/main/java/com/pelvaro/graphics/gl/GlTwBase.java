package com.pelvaro.graphics.gl;

import com.pelvaro.hdx.client.Logging;

abstract
class GlTwBase
{
    /**
     * Evaluated once at class load; later logging level changes are not seen.
     */
    static final boolean featureEnabledLevel4 = Logging.isEnabled( 4, 1024L );
    static final boolean featureEnabledLevel3 = Logging.isEnabled( 3, 1024L );

}
