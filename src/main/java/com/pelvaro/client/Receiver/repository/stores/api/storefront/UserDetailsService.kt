/*
 * Fetches the signed-in user's details from a store front's validate endpoint and exposes them as
 * an RxJava Observable. The subscription lambda calls emitUserDetails, which calls
 * fetchUserDetails and turns its result or any exception into onNext and onComplete, or onError.
 * fetchUserDetails sends a GET with common headers and store flags, reads the whole body as text,
 * and pulls each field out with its own regular expression. It then writes the ids to preferences
 * and closes the stream in finally.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.auth2.AuthServiceClient
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import io.reactivex.Observable as Observable2
import io.reactivex.ObservableEmitter
import java.io.IOException
import java.io.InputStream
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException

class UserDetailsService : KoinComponent {
    private val client: AuthServiceClient by inject()
    private val requestFactory: HttpRequestBuilder by inject()
    private val sessionStore : AppPreferences2 by inject()
    private val tag = "UserDetailsService"

    /**
     * Only userId is required. Each other field stays null when its pattern is absent from the
     * response.
     */
    class UserDetails internal constructor(
        internal val userId: String,
        val userName: String?,
        internal val domain: String?,
        private val displayName: String?,
        val orgId: String? = null,
        val identityId: String? = null
    )

    /**
     * Catching every exception here means failures reach the subscriber through onError instead of
     * escaping the create lambda.
     */
    private fun emitUserDetails(storeFront: StoreFrontStore, emitter: ObservableEmitter<UserDetails>) {
        AppLogger.instance.logInfo(tag, "Getting UserDetails")
        try {
            val userDetails =
                fetchUserDetails(
                    storeFront,

                )
            emitter.onNext(userDetails)
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    internal fun fetchUserDetails(
        storeFront: StoreFrontStore
    ): UserDetails {
        // A null logoutUrl makes !! throw before the try block. emitUserDetails then passes that
        // exception to onError.
        val url = "${storeFront.logoutUrl?.toString()!!}/validate"
        val amAuthFlags = AMParams.AMAuthFlags()
        amAuthFlags.setStoreId(storeFront.storeId)
        amAuthFlags.setCacheKey(storeFront.cacheKey)
        val request =
            requestFactory.addCommonHeaders(
                url,
                null,
                requestFactory.createRequestBuilder(RequestMethod.GET, url)
            ).build()
        var inputStream: InputStream? = null
        try {
            // A missing response body gives a null stream, and the explicit throw turns that into
            // an error.
            inputStream = client.buildHttpRequest(amAuthFlags, request).body()?.byteStream()
            if (inputStream == null) {
                throw Exception("InputStream was null, check internet connection")
            }
            val validateResponse = AMUtils.readStreamAsString(inputStream)
            // The oid match runs on this copy, where &quot; entities are turned into plain quotes
            // so the JSON-style key is found; the XML matches below use the raw text.
            val validateResponseForOid = validateResponse.replace("&quot;", "\"")

            var userId: String? = null
            // The possessive quantifier stops at the first quote. For example, "oid":"ab\/cd"
            // matches up to cd. The \/ becomes /, and the text after the last quote, ab/cd, is
            // kept.
            var m: Matcher = Pattern.compile("\"oid\":\"[^\"]++")
                .matcher(validateResponseForOid)
            if (m.find()) {
                userId = m.group().replace("\\/", "/")
                userId = userId.substring(userId.lastIndexOf("\"") + 1)
            }

            var userName: String? = null
            var domain: String? = null
            m = Pattern.compile("<identity name=\"[^\"]++").matcher(validateResponse)
            if (m.find()) {
                userName = m.group()
                userName = userName.substring(userName.lastIndexOf("\"") + 1)

                // The identity name may be in the form DOMAIN\user
                val dm = userName.indexOf('\\')
                // Only the first backslash splits the name. Without one, the domain stays null and
                // the name is kept whole.
                if (dm != -1) {
                    domain = userName.substring(0, dm)
                    userName = userName.substring(dm + 1)
                }
            }

            var displayName: String? = null
            m = Pattern.compile("<property name=\"displayName\" value=\"[^\"]++").matcher(
                validateResponse
            )
            if (m.find()) {
                displayName = m.group()
                displayName = displayName.substring(displayName.lastIndexOf("\"") + 1)
            }

            var identityId: String? = null
            m = Pattern.compile("<claim type=\"uri:citrix.deliveryservices.claim.citrixIdentitySubject\" value=\"[^\"]++").matcher(
                validateResponse
            )
            if (m.find()) {
                identityId = m.group()
                identityId = identityId.substring(identityId.lastIndexOf("\"") + 1)
            }

            var orgId: String? = null
            // This pattern runs on the quote-replaced copy and matches the literal CUST:\/. The
            // (?i) makes the rest of the pattern case-insensitive. For example, CUST:\/It42
            // matches, and the part after the last slash, It42, is kept.
            m = Pattern.compile("CUST:\\\\/(?i)(it)[^\"]++").matcher(validateResponseForOid)
            if (m.find()) {
                orgId = m.group()
                orgId = orgId.substring(orgId.lastIndexOf("/") + 1)
            }

            // userId is the only value whose absence fails the call. Missing identityId or orgId
            // are passed to setValue as null.
            if (userId == null) {
                throw Exception("user id was null")
            }
            sessionStore.setValue("userId", userId)
            sessionStore.setValue("identityId", identityId)
            sessionStore.setValue("orgId", orgId)

            AppLogger.instance.logError(tag, "UserDetails fetched successfully")
            return UserDetails(userId, userName, domain, displayName, orgId, identityId)
        } catch (ex: AMException) {
            throw ex
        } catch (ex: XmlPullParserException) {
            throw ex
        } catch (ex: ParserException) {
            throw ex
        } catch (ex: IOException) {
            AppLogger.instance.logInfo(tag, "IOException. Input stream is null: ${inputStream == null}")
            throw ex
        } catch (ex: IllegalStateException) {
            AppLogger.instance.logInfo(tag, "IllegalStateException. Input stream is null: ${inputStream == null}")
            throw ex
        } finally {
            // The stream is closed on success and on failure. It is skipped if the request never
            // produced one.
            inputStream?.let { AMUtils.closeQuietly(it) }
        }
    }


    /**
     * The returned Observable is cold. Each subscription repeats the request on the subscriber's
     * scheduler and writes the preferences again.
     */
    fun userDetailsObservable(storeFront: StoreFrontStore): Observable2<UserDetails> {
        return Observable2.create { emitter ->
            emitUserDetails(
                storeFront,
                emitter
                )
        }
    }
}
