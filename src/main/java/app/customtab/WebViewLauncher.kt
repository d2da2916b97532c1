/*
 * Fallback that opens WebViewActivity with the URI, auth type and store URL as intent extras.
 */
package app.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.customtab.WebViewActivity
import sessiontype.AuthType2 as AuthType

class WebViewLauncher : FallbackHandler {

    override fun launch(context: Context, uri: Uri, authType: AuthType, storeUrl: String) {
        val intent = Intent(context, WebViewActivity::class.java).apply {
            // Needed because the context may not be an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("web_view_url", uri.toString())
            putExtra("auth_type", authType)
            putExtra("extra_store_url", storeUrl)
        }
        context.startActivity(intent)
    }
}
