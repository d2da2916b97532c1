/*
 * Supplies the redirect values for the custom tab auth flow: a redirect URI built from the app's
 * package name, a way to tag a web view URL with it, and a store's OIDC redirect URI. Context and
 * client dependency are fetched lazily from the Koin root scope.
 */
package app.customtab

import android.content.Context
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.qualifier.named
internal class AuthRedirectHelper: AMLKoinComponent {
    private val contextLazy = getKoin().rootScope.let { scope -> lazy { scope.get<Context>(Context::class, null, null) } }
    private val context: Context by contextLazy
    private val clientDependencyLazy = named("amlClientDependencyWrapper").let { qualifier ->
        getKoin().rootScope.let { scope -> lazy { scope.get<IAMLClientDependency>(IAMLClientDependency::class, qualifier, null) } }
    }
    private val clientDependency: IAMLClientDependency by clientDependencyLazy
    private val redirectUriFormat = "sampleauthwebviewdone://%s"
    private val redirectParamName = "_ri"
    private val redirectUri = String.format(redirectUriFormat, context.packageName)

    fun fetchOidcRedirectUri(storeUrl: String): String {
        val oidcConfig = clientDependency.getOIDCConfiguration(storeUrl)
        return oidcConfig!!.oauthRedirectUri
    }

    fun getRedirectUri(): String = redirectUri
    fun appendRedirectParam(webViewUrl: String): String {
        // Parsing the web view url and adding redirect param to it
        return Uri.parse(webViewUrl).buildUpon()
            .appendQueryParameter(redirectParamName, getRedirectUri())
            .toString()
    }
}
