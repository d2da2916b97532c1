package app.customtab

import android.content.Context
import android.net.Uri
import sessiontype.AuthType2

/**
 * Opens the sign-in page when no browser on the device supports Custom Tabs.
 */
interface FallbackHandler {
    fun launch(context: Context, uri: Uri, authType: AuthType2, storeUrl: String)
}
