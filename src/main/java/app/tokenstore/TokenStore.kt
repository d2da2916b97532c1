package app.tokenstore

import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams

/**
 * Keeps a store's OIDC parameters (its OAuth tokens and settings) and drops them again.
 */
interface TokenStore {
    fun saveOidcParams(oidcDbParam: OIDCDbDataParams)
    fun deleteOidcConfig(storeUrl: String)
}
