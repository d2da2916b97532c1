/*
 * A Callback whose fire() does nothing when invoked.
 */
package com.pelvaro.client.Receiver.ui.newsettings

class EmptyAction(private val title: String) : Callback {

    override fun fire() {
        // no action
    }
}
