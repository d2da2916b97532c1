/*
 * Loads the jpeg, turbojpeg and nativereducer native libraries, or runs an injected initializer
 * instead, and records whether that succeeded. Link and security failures are logged at debug
 * level and turned into an unavailable result instead of being thrown.
 */
package com.pelvaro.util

class NativeReducerLoader(
    private val initializer: (() -> Unit)? = null,
) {
    /**
     * Set during construction, so a failed load still yields a usable object.
     */
    private val loaded: Boolean =
        try {
            loadLibraries()
            true
        } catch (e: UnsatisfiedLinkError) {
            LogFacade.debug("NativeReducerLibraryLoader", "Failed to load native libraries: ${e.message}")
            false
        } catch (e: SecurityException) {
            LogFacade.debug("NativeReducerLibraryLoader", "Security exception while loading libraries: ${e.message}")
            false
        }

    fun loadLibraries() {
        // initializer?.invoke() yields Unit when an initializer exists, so the default libraries
        // load only when it is null.
        initializer?.invoke() ?: run {
            System.loadLibrary("jpeg")
            System.loadLibrary("turbojpeg")
            System.loadLibrary("nativereducer")
        }
    }

    companion object {
        @Volatile
        private var instance: NativeReducerLoader? = null

        /**
         * Reports false until getInstance() has created the instance; it never creates one itself.
         */
        fun isAvailable(): Boolean = instance?.loaded == true

        @Synchronized
        fun getInstance(): NativeReducerLoader? {
            if (instance == null) {
                instance = NativeReducerLoader()
            }
            return instance
        }
    }
}
