/*
 * Declares a single runnable command whose run may throw IOException.
 */
package com.pelvaro.client.module.vd.thinwire.common

import java.io.IOException

interface ITwCommandRunner {
	/** Run the command.  */
    @Throws(IOException::class)
    fun run()
}
