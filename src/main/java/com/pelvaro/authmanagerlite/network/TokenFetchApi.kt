/*
 * Declares the Retrofit calls of AuthManagerLite as one method per HTTP verb and request shape.
 * Each returns an unexecuted Call, so the caller chooses between execute and enqueue. Because
 * every method takes an @Url parameter, Retrofit replaces the placeholder base URL that
 * AMLNetworkProvider sets.
 */
package com.pelvaro.authmanagerlite.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * The HTTP calls of AuthManagerLite; every one takes the full URL of the server it talks to.
 */
interface TokenFetchApi {
    /**
     * The default empty map lets Kotlin callers omit headers; Java callers must still pass a map.
     */
    @GET
    fun getRequest(@Url url: String, @HeaderMap headersMap: Map<String, String> = hashMapOf()): Call<ResponseBody>

    @POST
    fun postRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<ResponseBody>

    @POST
    fun postRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @PUT
    fun putRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<ResponseBody>

    @PUT
    fun putRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @PATCH
    fun patchRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<ResponseBody>

    @PATCH
    fun patchRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    /**
     * Call<Void> because a HEAD response has no body, so only the status and headers are useful.
     */
    @HEAD
    fun headRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<Void>

    @DELETE
    fun deleteRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<ResponseBody>

    @HTTP(method = "OPTIONS")
    fun optionsRequest(@Url url: String, @HeaderMap headersMap: Map<String, String>): Call<ResponseBody>

    /**
     * Sends the map as application/x-www-form-urlencoded fields, the encoding OAuth token
     * endpoints accept.
     */
    @FormUrlEncoded
    @POST
    fun postFormRequest(@Url url: String, @FieldMap params: Map<String, String>): Call<ResponseBody>

    /**
     * Unlike the three-argument postRequest, this one takes the body before the headers, so
     * positional callers must keep that order.
     */
    @POST
    fun postRequestWithBody(@Url url: String, @Body body: RequestBody, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @POST
    fun postResolveAuthChallenge(@Url location: String, @Body body: RequestBody): Call<ResponseBody>

    /**
     * The Authorization value is sent exactly as passed, so the caller must include any scheme
     * prefix.
     */
    @POST
    fun postResolveAuthChallengeWithAuthorization(
        @Header("Authorization") authorization: String,
        @Url location: String,
        @Body body: RequestBody
    ): Call<ResponseBody>

    /**
     * Sends the caller's cookie string as a Cookie header on this request.
     */
    @POST
    fun postResolvePrimaryToken(@Header("Cookie") cookie: String, @Url url: String, @Body body: RequestBody): Call<ResponseBody>
}
