package com.pelvaro.client.module.vd.audio

import android.os.Handler
import android.os.HandlerThread
import pool.TaskConsumer

class AudioThreadHandler(val name: String) {
    val innerHandler: Handler
    private val handlerThread: HandlerThread = HandlerThread(name)
    @Volatile
    private var taskConsumer: TaskConsumer<Runnable>

    /**
     * The thread must be started before its looper is read to build the handler.
     */
    init {
        handlerThread.start()
        innerHandler = Handler(handlerThread.looper)
        taskConsumer = TaskConsumer<Runnable> { task -> innerHandler.post(task) }
    }

    fun postTask(runnable: Runnable) {
        taskConsumer.accept(runnable)
    }

    fun quitThread() {
        taskConsumer = TaskConsumer<Runnable> { }
        handlerThread.quit()
    }
}
