package com.pelvaro.util

/**
 * This class is used to load native libraries required for the ICA session.
 * It ensures that the libraries are loaded only once, and it can be used in both production and testing environments.
 *
 * This loader also prevents duplicate loading of libraries during unit tests, which cannot run android specific code
 */
class NativeReducerLibraryLoader(
    private val loader: (() -> Unit)? = null
){
    private val librariesLoaded: Boolean

    init {
        // A load failure is recorded rather than thrown, so constructing the loader never fails on
        // a missing or blocked library. Callers must check isLoaded.
        librariesLoaded = try {
            loadLibraries()
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.d(TAG, "Failed to load native libraries: ${e.message}")
            false
        } catch (e: SecurityException) {
            Log.d(TAG, "Security exception while loading libraries: ${e.message}")
            false
        }
    }

    open fun loadLibraries() {
        // A supplied loader replaces the System.loadLibrary calls entirely, which lets tests run
        // without Android native libraries.
        loader?.invoke() ?: run {
            // The JPEG libraries load before nativereducer, which comes last.
            System.loadLibrary("jpeg")
            System.loadLibrary("turbojpeg")
            System.loadLibrary("nativereducer")
        }
    }

    companion object {
        private const val TAG = "NativeReducerLibraryLoader"

        @Volatile
        private var instance: NativeReducerLibraryLoader? = null

        /**
         * This is false when no instance exists yet as well as when loading failed.
         */
        val isLoaded: Boolean
            get() = instance?.librariesLoaded == true

        /**
         * Loads required native libraries for ICA
         * This method ensures that the libraries are loaded only once.
         *
         * @return the native library loader
         */
        @JvmStatic
        @Synchronized
        fun loadIcaLibraries(): NativeReducerLibraryLoader {
            // Synchronized, so concurrent first calls create, and so load, only one instance.
            if (instance == null) {
                instance = NativeReducerLibraryLoader()
            }
            return instance!!
        }

        /**
         * For testing purposes only.
         * Allows setting a custom instance of the library loader.
         */
        @Synchronized
        fun setInstanceForTesting(testInstance: NativeReducerLibraryLoader?) {
            instance = testInstance
        }
    }
}
