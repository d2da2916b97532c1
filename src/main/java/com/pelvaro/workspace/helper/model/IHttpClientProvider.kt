/*
 * Supplies the OkHttpClient that callers send their requests through.
 */
package com.pelvaro.workspace.helper.model

import okhttp3.OkHttpClient

interface IHttpClientProvider {
    fun getHttpClient(): OkHttpClient
}
