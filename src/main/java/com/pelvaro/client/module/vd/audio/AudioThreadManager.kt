/*
 * Owns five background audio threads plus a main-thread handler, and routes each runnable to a
 * thread by role. Tasks on the C2H thread also run inside c2hLock, so other code holding that lock
 * cannot interleave with them. quitThreads stops all five background threads, after which posts to
 * them are discarded, while the UI handler keeps working.
 */
package com.pelvaro.client.module.vd.audio

import android.os.Handler
import android.os.Looper

class AudioThreadManager {
    private val mUIHandler = Handler(Looper.getMainLooper())
    // Serializes the runnables posted to the C2H thread.
    val c2hLock = Any()
    private val mC2hHandler = AudioThreadHandler("C2hHandlerThread")
    private val mH2cHandler = AudioThreadHandler("H2cHandlerThread")
    private val mDecodeHandler = AudioThreadHandler("DecodeHandlerThread")
    private val mEncodeHandler = AudioThreadHandler("EncodeHandlerThread")
    var audioDeviceHandler = AudioThreadHandler("AudioDeviceHandlerThread")

    fun postToC2hThread(runnable: Runnable) {
        mC2hHandler.postTask(Runnable {
            // The lock is taken on the C2H thread when the task runs, not on the caller's thread
            // when it is posted.
            synchronized(c2hLock) {
                runnable.run()
            }
        })
    }

    fun postToH2cThread(runnable: Runnable) {
        mH2cHandler.postTask(runnable)
    }

    fun postToUIThread(runnable: Runnable) {
        mUIHandler.post(runnable)
    }

    fun postToDecodeThread(runnable: Runnable) {
        mDecodeHandler.postTask(runnable)
    }

    fun postToEncodeThread(runnable: Runnable) {
        mEncodeHandler.postTask(runnable)
    }

    fun quitThreads() {
        mC2hHandler.quitThread()
        mH2cHandler.quitThread()
        mDecodeHandler.quitThread()
        mEncodeHandler.quitThread()
        audioDeviceHandler.quitThread()
    }
}
