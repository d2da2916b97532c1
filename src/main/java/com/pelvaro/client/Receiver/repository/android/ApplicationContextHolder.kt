package com.pelvaro.client.Receiver.repository.android

import android.app.Application
import android.content.Context

class ApplicationContextHolder private constructor(private val appContext: Context) {

  companion object {
    @Volatile
    private var instance: ApplicationContextHolder? = null

    /**
     * Throws a NullPointerException if called before initialize has set the instance.
     */
    fun getAppContext(): Context {
      return instance!!.appContext
    }

    fun initialize(context: Context) {
      if (instance == null) {
        // Synchronized block to avoid check & act race condition
        synchronized(ApplicationContextHolder::class.java) {
          if (instance == null) {
            // Only an Application context is accepted, so the holder never keeps an Activity
            // alive.
            if (context !is Application) {
              throw IllegalArgumentException("Non application context passed...")
            }

            // Attach app context as its scope is application wide
            instance = ApplicationContextHolder(context)
          }
        }
      }
    }
  }
}
