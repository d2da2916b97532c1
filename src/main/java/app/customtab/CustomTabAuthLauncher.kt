/*
 * Handles an auth result by starting CustomChromeTabLauncherActivity. It passes the auth URL as a
 * parsed Uri, plus the auth type and store URL, as intent extras.
 */
package app.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import auth.token.AuthCallback2
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.customtab.CustomChromeTabLauncherActivity
import sessiontype.AuthType2

internal class CustomTabAuthLauncher: AuthCallback2, AMLKoinComponent {
    private val contextLazy = getKoin().rootScope.let { scope -> lazy { scope.get<Context>(Context::class, null, null) } }
    private val context: Context by contextLazy
    override fun onAuthResult(authUrl: String, authType: AuthType2, storeUrl: String) {
        val intent = Intent(context, CustomChromeTabLauncherActivity::class.java)
        // The Context from Koin need not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("extra_auth_uri", Uri.parse(authUrl))
        intent.putExtra("extra_auth_type", authType)
        intent.putExtra("extra_store_url", storeUrl)
        context.startActivity(intent)
    }
}
