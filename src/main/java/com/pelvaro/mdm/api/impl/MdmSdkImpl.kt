/*
 * Talks to the device-management server: each public method builds a path relative to baseUrl,
 * sends it through httpClient with JSON headers and decodes the reply with Gson. call sends the
 * request and returns the body as text, or throws on a transport error or a status outside 2xx.
 * result turns a block's value or exception into an ApiResultFor and logs failures, while check-in
 * and enrollment status map failure to their own result values. The device ID and SSO key are read
 * from the managed app configuration on every call.
 */
package com.pelvaro.mdm.api.impl

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.DeviceCheckInResult
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.MdmUtils
import com.pelvaro.mdm.api.contracts.HttpMethod
import com.pelvaro.mdm.api.enums.DeviceEnrollmentStatus
import com.pelvaro.mdm.api.models.EnrollmentProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import contracts.HttpClient
import contracts.HttpRequest
import contracts.MdmLogger
import java.io.IOException
import java.net.URL

/**
 * Calls the device-management server at [baseUrl] through the host's [httpClient]; replies are JSON.
 */
internal class MdmSdkImpl(
    private val baseUrl: URL,
    private val httpClient: HttpClient,
    private val logger: MdmLogger,
    private val mdmUtils: MdmUtils
) : MdmSdk {
    private val gson = Gson()
    private val jsonHeaders = mapOf("Accept" to "application/json", "Content-Type" to "application/json")

    private suspend fun call(method: HttpMethod, path: String, body: Any? = null): String {
        // The path is resolved with URL rules: a base path ending in /mdm/ gives /mdm/api/v1/...,
        // while /mdm with no trailing slash drops mdm. A null body sends no bytes.
        val request = HttpRequest(URL(baseUrl, path), body?.let { gson.toJson(it).toByteArray() }, jsonHeaders)
        val response = httpClient.execute(method, request, true)
        // A transport error reported in the response is thrown as is, before the status code is
        // looked at.
        response.exception?.let { throw it }
        // A 404, for example, becomes an IOException that holds the path, status code and message;
        // a missing body reads as an empty string.
        if (response.statusCode !in 200..299) throw IOException("$path: ${response.statusCode} ${response.statusMessage}")
        return response.body?.toString(Charsets.UTF_8) ?: ""
    }

    private suspend fun <T> result(block: suspend () -> T): ApiResultFor<T> = try {
        ApiResultFor.Success(block())
    } catch (e: Exception) {
        logger.e(TAG, "MDM request failed", e)
        ApiResultFor.Failure(e)
    }

    override suspend fun deviceCheckIn(): DeviceCheckInResult {
        val deviceId = mdmUtils.getMdmManagedAppConfigurations().deviceId
        // A null or blank device ID skips the request and reports that nothing was done.
        if (deviceId.isNullOrBlank()) return DeviceCheckInResult.NoActionPerformed
        return try {
            val profile = mdmUtils.getCurrentExecutionProfile()
            call(HttpMethod.POST, "api/v1/devices/$deviceId/checkin",
                mapOf("profileMode" to profile.mode.name, "adminPackageName" to profile.adminPackageName))
            DeviceCheckInResult.Success
        } catch (e: Exception) {
            logger.e(TAG, "Device check-in failed", e)
            DeviceCheckInResult.Failure(e)
        }
    }

    override suspend fun getEnrollmentProfileForUser(): ApiResultFor<EnrollmentProfile> = result {
        gson.fromJson(call(HttpMethod.GET, "api/v1/enrollment/profile"), EnrollmentProfile::class.java)
    }

    override suspend fun getEnrollmentTokens(ssoSecret: String): ApiResultFor<EnrollmentTokens> = result {
        gson.fromJson(call(HttpMethod.POST, "api/v1/enrollment/tokens", mapOf("ssoSecret" to ssoSecret)),
            EnrollmentTokens::class.java)
    }

    override suspend fun getDeviceEnrollmentStatus(): DeviceEnrollmentStatus {
        // Only a null device ID skips the request here.
        val deviceId = mdmUtils.getMdmManagedAppConfigurations().deviceId ?: return DeviceEnrollmentStatus.UNDETERMINED
        val status = result { gson.fromJson(call(HttpMethod.GET, "api/v1/devices/$deviceId/status"), JsonObject::class.java) }
        if (status !is ApiResultFor.Success) return DeviceEnrollmentStatus.UNDETERMINED
        // The JSON status string must equal a constant's name exactly, case included; a missing
        // field or an unknown name gives UNDETERMINED.
        return DeviceEnrollmentStatus.values().firstOrNull { it.name == status.value.get("status")?.asString }
            ?: DeviceEnrollmentStatus.UNDETERMINED
    }

    override suspend fun retrieveSsoSecret(): ApiResultFor<String> = result {
        // A missing SSO key throws inside result, so it comes back as a logged Failure.
        val ssoKey = mdmUtils.getMdmManagedAppConfigurations().ssoKey
            ?: throw IllegalStateException("No SSO key in the managed configuration")
        // The raw response body is the secret; only the fact of retrieval is logged, never the
        // value.
        call(HttpMethod.GET, "api/v1/sso/$ssoKey").also { logger.info(TAG, "SSO secret retrieved") }
    }

    companion object {
        private const val TAG = "MdmSdkImpl"
    }
}
