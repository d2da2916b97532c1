/*
 * Base for fetching tokens on a worker thread. fetchToken subscribes to the store streams for
 * resultClass and errorClass on the IO scheduler, then asks tokenStore to start the auth result.
 * executeCall runs a network call synchronously and hands 200 responses to the subclass. Values
 * arriving on the streams go to onTokenReceived or onError2, and failures of the streams
 * themselves go to onFatalError. Every failure path in this class ends in switchToSsp, which drops
 * the subscriptions, releases a thread blocked in awaitLatch and tells the client to switch to
 * SSP.
 */
package auth.tokennetwork

import auth.token.AuthCallback2
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import hub.HubStore
import logging.Logger2
import network.Call
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.xmlpull.v1.XmlPullParserException
import retrofit2.Response
import sessiontype.AuthType2
import settings.KeyStoreSettings
import store.StoreObservables
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.text.ParseException
import java.util.concurrent.CountDownLatch

abstract class TokenNetworkDataSourceBase : AMLKoinComponent{

    private val tag = "TokenNetworkDataSourceBase"

    private val logger: Logger2 by inject()

    private val networkMonitor: KeyStoreSettings by inject()

    private val appState: HubStore by inject()

    private var disposables = io.reactivex.disposables.CompositeDisposable()

    private val tokenStore: AuthCallback2 by inject()

    @get:Throws(UnsupportedEncodingException::class)
    protected abstract val clientId: String

    protected abstract val resultCallback: AuthType2

    protected val clientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))

    /**
     * Private, so switchToSsp is the only place that counts it down; awaitLatch replaces it once
     * it has reached zero.
     */
    private var latch: CountDownLatch = CountDownLatch(1)

    protected abstract val resultClass : Class<*>
    protected abstract val errorClass : Class<*>


    protected val scheduler : io.reactivex.Scheduler by inject(
        named("schedulerIO")
    )

    private fun startTokenRefresh() {
        // switchToSsp disposes this container, and a disposed CompositeDisposable disposes
        // anything added to it at once, so a new one is needed before subscribing again.
        if (disposables.isDisposed) {
            disposables = io.reactivex.disposables.CompositeDisposable()
        }

        // Items on this stream are cast to String for onTokenReceived, and items on the error
        // stream are cast to Throwable for onError2; both streams deliver on scheduler.
        val observable =StoreObservables.observe(resultClass).observeOn(scheduler)
        disposables.add(
            observable.subscribe(
                {
                    onTokenReceived(it.get() as String)
                },
                {
                    onFatalError(it)
                }
            )
        )

       val observable1 = StoreObservables.observe(errorClass).observeOn(scheduler)
       disposables.add (observable1.subscribe(
            {
                onError2(it.get() as Throwable)
            },
            {
                onFatalError(it)
            }
        )
        )
    }

    protected fun awaitLatch() {
        // A latch already at zero would return immediately, so a fresh one is made and the caller
        // blocks until the next switchToSsp.
        if (latch.count == 0L) {
            latch = CountDownLatch(1)
        }
        latch.await()
    }

    protected abstract fun onError2(error: Throwable)


    protected abstract fun onFatalError(error: Throwable)

    protected abstract fun onTokenReceived(token: String)

    protected fun switchToSsp() {
        //dispose the subscriptions
        disposables.dispose()
        //release worker thread
        latch.countDown()
        //notify the client to switch auth to ssp
        clientDependency.onEvent(EventConstant.CONTROL_SWITCH_AUTHTO_SSP)
    }

    protected fun isBlockedByBackground(): Boolean {
        val androidQorLater = networkMonitor.isAndroidQOrLater()
        val appInBackground = appState.isAppInBackground()

        logger.debug(tag, "!@ androidqorlater ${androidQorLater} appinbackground ${appInBackground}")

        // false only on Android Q or later while the app is in background
        return (!androidQorLater || !appInBackground)
    }

    protected fun executeCall(call: Call<*>, isRefreshToken: Boolean) {
        try {
            // Blocks the current thread. Any exception thrown here or by handleResponse is passed
            // to onRequestException, and switchToSsp follows.
            val response: Response<*> = call.execute()
            processResponse(response, isRefreshToken)
        } catch (e: Exception) {
            logger.error(tag, "!@ exception in execute $e")
            onRequestException(e)
            switchToSsp()
        }
    }

    @Throws(UnsupportedEncodingException::class)
    protected fun fetchToken(storeUrl: String) {

        // Subscribing first means both streams are already listening before onAuthResult is asked
        // to produce a result.
        startTokenRefresh()

        tokenStore.onAuthResult(clientId, resultCallback, storeUrl)
    }

    @Throws(
        AuthChallengeException::class,
        OAuthTokenParseException::class,
        OIDCDiscoveryEndpointParseException::class,
        IOException::class,
        ParseException::class,
        XmlPullParserException::class
    )
    /**
     * Called only for 200 responses. Any exception it throws reaches onRequestException and
     * switchToSsp through executeCall.
     */
    protected abstract fun handleResponse(response: Response<*>, isRefreshToken: Boolean)

    protected abstract fun onRequestException(error: Throwable)

    @Throws(
        AuthChallengeException::class,
        OAuthTokenParseException::class,
        OIDCDiscoveryEndpointParseException::class,
        IOException::class,
        ParseException::class,
        XmlPullParserException::class
    )
    private fun processResponse(response: Response<*>, isRefreshToken: Boolean) {
        val responseCode : Int = response.code()
        logger.debug(tag, "!@ processResponse response code ${response.code()}")
        // Only 200 counts as success. For example, a 401 becomes UnexpectedResponseCode(401) and
        // switches to SSP without handleResponse being called.
        if (responseCode == 200) {
            handleResponse(response, isRefreshToken)
        } else {
            onRequestException(UnexpectedResponseCode(response.code()))
            logger.error(tag,"Unexpected response code from server ${response.code()}")
            switchToSsp()
        }
    }

}
