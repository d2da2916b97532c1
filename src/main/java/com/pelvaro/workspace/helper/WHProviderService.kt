package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result

object WHProviderService : HelperKoinComponent {
    @JvmStatic
    fun fetchAuthTypeAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) =
        whProvider.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)

    @JvmStatic
    fun fetchAuthTypeSync(url: String): Result.Success = whProvider.authenticationTypeForStoreSync(url)

    /**
     * Resolved lazily on first use, so WHModule must be initialized before either fetch method
     * runs.
     */
    private val whProvider by this.inject<IWHProvider>()
}
