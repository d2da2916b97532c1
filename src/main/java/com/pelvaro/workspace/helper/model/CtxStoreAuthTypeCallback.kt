/*
 * Callback through which an asynchronous auth-type lookup hands back its successful result.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreAuthTypeCallback {
    fun onAuthTypeFetched(result: Result.Success<CtxStoreAuthType>)
}
