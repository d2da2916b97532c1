/*
 * Contract for supplying the OkHttpClient used for network calls.
 */
package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.OkHttpClient

interface IHttpClientProvider {
    fun getHttpClient(): OkHttpClient
}
