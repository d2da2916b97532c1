/*
 * Runs posted tasks on its own HandlerThread, which starts at construction. postTask goes through
 * a volatile consumer that quitThread swaps for a no-op, so tasks posted after quitting are
 * dropped silently instead of reaching a dead looper.
 */
package com.pelvaro.client.module.vd.audio

import android.os.Handler
import android.os.HandlerThread
import java.util.function.Consumer

class AudioThreadHandler(val name: String) {
    val innerHandler: Handler
    private val handlerThread: HandlerThread = HandlerThread(name)
    @Volatile
    private var taskConsumer: Consumer<Runnable>

    init {
        handlerThread.start()
        innerHandler = Handler(handlerThread.looper)
        taskConsumer = Consumer<Runnable> { task -> innerHandler.post(task) }
    }

    fun postTask(runnable: Runnable) {
        taskConsumer.accept(runnable)
    }

    fun quitThread() {
        taskConsumer = Consumer<Runnable> { }
        handlerThread.quit()
    }
}
