package com.pelvaro.client.Receiver.fcm.sdk.api

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.model.Device
import com.pelvaro.client.Receiver.fcm.model.ListOfDevices
import com.pelvaro.client.Receiver.fcm.model.RegistrationResponse
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiClient
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestConfig
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ResponseType
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Success
import java.util.UUID

/**
 * Each call builds its own header and query maps, so no per-request state is shared between calls
 * through those maps. storeId and basePath go to ApiClient, which also supplies locale and
 * baseUrl.
 */
class UserApi(basePath: String = "http://localhost", storeId: String) : ApiClient(basePath, storeId) {

    /**
     * To get a list of devices registered.
     * @param citrixCustomerId Customer Id
     * @param citrixInstanceId Instance Id
     * @param citrixUserId Unique User Identifier, sent only when not null
     * @param type Type of Device, sent as a query parameter when not null
     * @return ListOfDevices
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    fun devicesGet(citrixCustomerId: String, citrixInstanceId: String, citrixUserId: String? = null, type: kotlin.String?): ListOfDevices {

        // Header values must be non-null Strings, so optional values are added only when present
        // instead of being sent empty.
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId

        localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId

        // Without a user id the header is left out entirely, which scopes the request by customer
        // and instance alone.
        if (citrixUserId != null) {
            localVariableHeaders["Citrix-UserId"] = citrixUserId
        }

        // Every request sends the client's locale, including this GET.
        localVariableHeaders["Citrix-Locale"] = locale

        localVariableHeaders["Accept"] = "application/json"

        val localVariableQuery: MutableMap<kotlin.String, List<kotlin.String>> =
            mutableMapOf<kotlin.String, List<kotlin.String>>()
                .apply {
                    // With a null type no query parameter is sent at all, rather than an empty
                    // "type=" parameter.
                    if (type != null) {
                        put("type", listOf(type))
                    }
                }

        val localVariableRequestConfig: RequestConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/devices",
            query = localVariableQuery,
            headers = localVariableHeaders
        )

        // GET sends no body, so null is passed as the payload.
        val localVariableResponse =
            request<ListOfDevices>(localVariableRequestConfig, null)

        return when (localVariableResponse.responseType) {
            // The cast is to a non-null type, so a success that carries no data throws here
            // instead of returning null.
            ResponseType.Success -> (localVariableResponse as Success<*>).data as ListOfDevices
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The error body is used as the message only when it is a String. Any other body type,
            // or no body, falls back to "Client error".
            ResponseType.ClientError -> throw ClientException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ClientError<*>).body as? String ?: "Client error"
            )
            // For server errors the message is taken from the response's message, not its body,
            // with "Server error" when that is null.
            ResponseType.ServerError -> throw ServerException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ServerError<*>).message ?: "Server error"
            )
        }
    }

    /**
     * De-register a device
     * @param citrixCustomerId Customer Id
     * @param citrixInstanceId Instance Id
     * @param citrixUserId Unique User Identifier, sent only when not null
     * @param applicationIdentifier The unique application identifier.
     * @param id Identifier for the Registered Device.
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    fun devicesIdRegistrationsApplicationIdentifierDelete(citrixCustomerId: String, citrixInstanceId: String, citrixUserId: String? = null, applicationIdentifier: kotlin.String, id: kotlin.String): Unit {

        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId

        localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId

        if (citrixUserId != null) {
            localVariableHeaders["Citrix-UserId"] = citrixUserId
        }

        localVariableHeaders["Citrix-Locale"] = locale

        // A fresh random UUID is made on every call, so a retried de-registration goes out under a
        // new transaction id. The same value is read back below for the log line, which lets a
        // logged id be matched to this request.
        localVariableHeaders["Citrix-TransactionId"] = UUID.randomUUID().toString()

        localVariableHeaders["Accept"] = "application/json"

        // The base URL is expected to carry the same path placeholders as the request path
        baseUrl = baseUrl.replace("{"+"applicationIdentifier"+"}", applicationIdentifier.toString()).replace("{"+"id"+"}", id.toString())

        val localVariableQuery: MutableMap<kotlin.String, List<kotlin.String>> = mutableMapOf()

        // Both placeholders are filled before the request is built. For example, id "d1" and
        // applicationIdentifier "app" give "/devices/d1/registrations/app". The values are
        // inserted as given, with no encoding.
        val localVariableRequestConfig: RequestConfig = RequestConfig(
            method = RequestMethod.DELETE,
            path = "/devices/{id}/registrations/{applicationIdentifier}".replace("{"+"applicationIdentifier"+"}", applicationIdentifier.toString()).replace("{"+"id"+"}", id.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders
        )

        // The header is read back from the map rather than kept in a local, so the logged id is
        // always the one actually sent.
        AppLogger.instance.logError(TAG,"Sending device de-registration request, transaction id:"+localVariableHeaders["Citrix-TransactionId"].toString())

        val localVariableResponse =
            request<Unit>(localVariableRequestConfig, null)

        return when (localVariableResponse.responseType) {
            // Any body on success is discarded; reaching this branch is the only sign that the
            // de-registration went through.
            ResponseType.Success -> Unit
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> throw ClientException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ClientError<*>).body as? String ?: "Client error"
            )
            ResponseType.ServerError -> throw ServerException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ServerError<*>).message ?: "Server error"
            )
        }
    }

    /**
     * Register a device
     * @param citrixCustomerId Customer Id
     * @param citrixInstanceId Instance Id
     * @param citrixUserId Unique User Identifier, sent only when not null
     * @param device Device details
     * @return RegistrationResponse, or null when the response carries no data
     * @throws NotImplementedError If the API returns an informational or redirection response
     * @throws ClientException If the API returns a client error response
     * @throws ServerException If the API returns a server error response
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    fun devicesPost(citrixCustomerId: String, citrixInstanceId: String, citrixUserId: String? = null, device: Device): RegistrationResponse? {

        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        localVariableHeaders["Citrix-CustomerId"] = citrixCustomerId

        localVariableHeaders["Citrix-InstanceId"] = citrixInstanceId

        if (citrixUserId != null) {
            localVariableHeaders["Citrix-UserId"] = citrixUserId
        }

        localVariableHeaders["Citrix-Locale"] = locale

        // Registration gets its own new transaction id per call, just as de-registration does.
        localVariableHeaders["Citrix-TransactionId"] = UUID.randomUUID().toString()

        localVariableHeaders["Accept"] = "application/json"

        val localVariableQuery: MutableMap<kotlin.String, List<kotlin.String>> = mutableMapOf()

        val localVariableRequestConfig: RequestConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/devices",
            query = localVariableQuery,
            headers = localVariableHeaders
        )

        AppLogger.instance.logError(TAG,"Sending device registration request, transaction id:"+localVariableHeaders["Citrix-TransactionId"].toString())
    
        // The Device is passed as the request body, and its serialization is left to
        // ApiClient.request.
        val localVariableResponse =
            request<RegistrationResponse>(localVariableRequestConfig, device)

        return when (localVariableResponse.responseType) {
            // The cast is to a nullable type, so a success without data returns null instead of
            // throwing. Callers must handle that null.
            ResponseType.Success -> (localVariableResponse as Success<*>).data as RegistrationResponse?
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> throw ClientException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ClientError<*>).body as? String ?: "Client error"
            )
            ResponseType.ServerError -> throw ServerException(
                localVariableResponse.statusCode,
                localVariableResponse.headers,
                (localVariableResponse as ServerError<*>).message ?: "Server error"
            )
        }
    }
}
