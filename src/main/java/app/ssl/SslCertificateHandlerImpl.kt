package app.ssl

import android.net.http.SslCertificate
import app.params2.CertificateInfo
import app.params2.CredentialPromptResponse
import app.params2.ExceptionPromptResponse
import app.params2.StringHolder
import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails
import com.pelvaro.client.Receiver.contracts.PromptContract
import com.pelvaro.client.Receiver.params.PromptParams
import com.pelvaro.client.Receiver.ui.activities.DialogActivity

/**
 * Asks the user, through the dialog activity, whether to trust a site's certificate and for a
 * site's NTLM login. Both calls block until the user answers, so they must not run on the main
 * thread.
 */
class SslCertificateHandlerImpl : SslCertificateHandler {

    override fun validateCertificate(string: String, sslCertificate: SslCertificate, userExceptionExists: Boolean): Boolean {
        val type = if (userExceptionExists) PromptContract.RequestType.CERT_SSL_ERROR_STRICT else PromptContract.RequestType.CERT_SSL_ERROR
        val chain = sslCertificate.x509Certificate?.let { arrayOf(it) } ?: emptyArray()
        val response = DialogActivity.showDialog(type, CertificateInfo(string, chain, sslCertificate)) as? ExceptionPromptResponse
        return response?.promptResponseType == PromptParams.PromptResponseType.USER_OK
    }

    override fun findHandler(string: String): NtlmLoginDetails {
        val response = DialogActivity.showDialog(PromptContract.RequestType.NTLM_LOGIN, StringHolder(string)) as? CredentialPromptResponse
        return if (response?.promptResponseType == PromptParams.PromptResponseType.USER_OK) {
            NtlmLoginDetails(response.username, response.password)
        } else {
            NtlmLoginDetails()
        }
    }
}
