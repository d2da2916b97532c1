/*
 * Carries three fixed profile keys (predictive text, local IME, input mode) from a Profile into
 * Intent extras and back again. fillIntent writes each key's value, possibly null, into the
 * intent. The constructor reads back only the keys present in the intent into a map. getProperty
 * answers from that map and returns null for keys that were never filled.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.Profile

class ExtendedScreenIcaProfile: Profile {
   /**
    * Values may be null because a key written with a null value still counts as present in the
    * intent.
    */
   private val properties = HashMap<String, String?>()

   internal constructor(intent: android.content.Intent)
   {
      getPropertyKeys().forEach {
         key -> fillProperty(key, intent)
      }
   }

   fun fillProperty(key: String, intent: android.content.Intent)
   {
      // Absent keys are not stored at all, so getProperty returns null for them.
      if (!intent.hasExtra(key)) { return }
         this.properties[key] = intent.getStringExtra(key)
         com.pelvaro.util.LogFacade.logInfo("ExtendedScreenICAProfile",
            "fillProperty: $key=${this.properties[key]}")
   }

   override fun getProperty(key: String): String?
   {
      com.pelvaro.util.LogFacade.logInfo("ExtendedScreenICAProfile",
         "getProperty: $key=${this.properties[key]}")
      return this.properties[key]
   }

   companion object {
      private val propertyKeys =
         arrayOf<String>(ICAProfile.predictiveTextKey, ICAProfile.localIMEKey, ICAProfile.inputModeKey)

      fun getPropertyKeys(): Array<String> { return propertyKeys }

      internal fun fillIntent(intent: android.content.Intent, profile: Profile)
      {
         getPropertyKeys().forEach {
               key -> fillPropertyToIntent(key, intent, profile)
         }
      }

      fun fillPropertyToIntent(
         key: String,
         intent: android.content.Intent,
         profile: Profile
      )
      {
         val value = profile.getProperty(key)
         com.pelvaro.util.LogFacade.logInfo("ExtendedScreenICAProfile",
            "fillPropertyToIntent: $key=$value")
         intent.putExtra(key, value)
      }
   }
}
