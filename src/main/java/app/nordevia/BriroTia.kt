/*
 * Holds shared state in a companion: a scan directory, a BriroTiaActions instance, a main-thread
 * Handler and fixed integer constants. initialize sets the directory to the app's files directory
 * and creates the instance. It must run before getBriroTiaInstance or getBriroTiaController,
 * because reading the lateinit property earlier throws UninitializedPropertyAccessException. post
 * and postDelayed queue work on the main looper.
 */
package app.nordevia

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

class BriroTia {
    companion object BriroTiaCompanion {
        /**
         * This stays an empty-path File until initialize or setScanDirectory replaces it.
         */
        private var scanDirectory : File = File("")
        private lateinit var briroTiaInstance : BriroTiaActions
        private val mainHandler = Handler(Looper.getMainLooper())
        const val logTag = "CtxBriroTia"
        const val baseCode = 78790
        const val codeLow = 700
        const val codeMid = 900
        const val codeHigh = 907
        const val codeTop = 910
        /**
         * This holds four of the five constants; codeTop is left out.
         */
        private val codes = arrayListOf(baseCode, codeLow, codeMid, codeHigh)

        fun getScanDirectory(): File {
            return scanDirectory
        }

        fun getBriroTiaInstance(): BriroTiaActions {
            return briroTiaInstance
        }
        fun getBriroTiaController(): BriroTiaController {
            // Throws ClassCastException unless the instance set by initialize also implements
            // BriroTiaController.
            return briroTiaInstance as BriroTiaController
        }

        fun getCodes(): ArrayList<Int> {
            // This hands out the same mutable list, so a caller's change is seen by every other
            // caller.
            return codes
        }

        fun getCodeTop(): Int {
            return codeTop
        }

        fun getCodeHigh(): Int {
            return codeHigh
        }

        fun getCodeMid(): Int {
            return codeMid
        }

        fun getCodeLow(): Int {
            return codeLow
        }

        fun getLogTag(): String {
            return logTag
        }
        fun getBaseCode(): Int {
            return baseCode
        }

        fun setScanDirectory (recordingDir : File){
            scanDirectory = recordingDir
        }

        fun initialize(ctx : Context){
            setScanDirectory(ctx.filesDir)
            // Each call replaces any earlier instance with a new BriroTiaManager.
            briroTiaInstance = BriroTiaManager()
        }

        fun post(runnable: Runnable): Boolean {
            // This returns false when the main looper is exiting and the runnable was not queued.
            return mainHandler.post(runnable)
        }
        fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean {
            return mainHandler.postDelayed(runnable, delayMillis)
        }

    }

}
