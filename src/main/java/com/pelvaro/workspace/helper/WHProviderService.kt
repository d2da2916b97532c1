/*
 * Exposes the injected store-authentication provider to static callers, offering a callback-based
 * lookup and a blocking lookup of a store URL's authentication type.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import org.koin.core.inject

object WHProviderService : HelperKoinComponent {
    @JvmStatic
    fun getAuthTypeCallbackWithStoreTemplate(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) =
        whProvider.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)

    @JvmStatic
    fun getAuthTypeWithStoreTemplate(url: String): Result.Success<CtxStoreAuthType> = whProvider.authenticationTypeForStoreSync(url)

    /**
     * Lazily resolved from Koin on first use, so Koin must already be started before either method
     * runs.
     */
    private val whProvider by this.inject<IWHProvider>()
}
