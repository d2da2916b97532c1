/*
 * Looks up a store's authentication type through WHProviderService and reduces it to a string.
 * Only CIPDSAUTH keeps its name; every other result, including null data, becomes UNDEFINED.
 * isCipdsAuth tests that string, while requestAuthType hands the lookup to a callback.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.workspace.helper.WHProviderService
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback

class AuthTypeResolver : AMLKoinComponent {
    fun resolveAuthType(url: String): String {
        val type = WHProviderService.getAuthTypeWithStoreTemplate(url).data

        return when (type) {
            CtxStoreAuthType.CIPDSAUTH -> "CIPDSAUTH"
            else -> "UNDEFINED"
        }
    }

    fun requestAuthType(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        WHProviderService.getAuthTypeCallbackWithStoreTemplate(url, ctxStoreAuthTypeCallback)
    }

    fun isCipdsAuth(type: String) = type == "CIPDSAUTH"
}
