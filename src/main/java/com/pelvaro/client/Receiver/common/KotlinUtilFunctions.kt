/*
 * Runs the given action in a GlobalScope coroutine and returns its Job.
 */
package com.pelvaro.client.Receiver.common

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun launchGlobalCoroutine(action: () -> Unit) = GlobalScope.launch {
    action()
}
