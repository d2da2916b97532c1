package settings2

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Gives the app's shared preferences, where state such as the probed MediaCodec quirks is kept.
 */
class AppStateManager private constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    fun getSharedPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

    companion object {
        @Volatile
        private var instance: AppStateManager? = null

        fun getInstance(context: Context): AppStateManager =
            instance ?: synchronized(this) { instance ?: AppStateManager(context).also { instance = it } }
    }
}
