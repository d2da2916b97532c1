/*
 * Caches two LogHelper.shouldLog results when the class loads, so later checks can skip the call.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.hdx.client.LogHelper;

abstract
class GlTwBase
{
    static final boolean featureEnabledLevel4 = LogHelper.shouldLog( 4, 1024L );
    static final boolean featureEnabledLevel3 = LogHelper.shouldLog( 3, 1024L );

}
