package contracts

import com.pelvaro.mdm.api.contracts.HttpMethod

/**
 * The host's HTTP stack that the device-management SDK sends its requests through.
 */
interface HttpClient {
    suspend fun execute(method: HttpMethod, request: HttpRequest, validateCertificate: Boolean): HttpResponse
}
