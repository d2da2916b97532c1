/*
 * Gathers push registration settings for a user's store from several network sources and uses them
 * to register or unregister the device's Firebase token with a remote device API.
 * getPushRegistrationParams zips three single-value streams: account records give the customer and
 * instance ids, the endpoint document gives the registration and de-registration URLs, and
 * getUserId gives the user id. registerDevice first obtains the Firebase token and then posts a
 * Device built from those params, while unregisterDevice deletes the registration identified by
 * the stored registration id. Collaborators are injected lazily through Koin, and the two
 * persistence methods throw because this source only talks to the network.
 */
package com.pelvaro.client.Receiver.fcm

import android.content.Context
import android.os.Build
import app.auth2.AuthServiceClient
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.fcm.common.AccountRecordsHelper
import com.pelvaro.client.Receiver.fcm.model.Device
import com.pelvaro.client.Receiver.fcm.model.DeviceApplication
import com.pelvaro.client.Receiver.fcm.model.DeviceOs
import com.pelvaro.client.Receiver.fcm.sdk.api.UserApi
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiClient
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument
import com.pelvaro.client.Receiver.util.HttpUtil
import com.google.firebase.messaging.FirebaseMessaging
import app.factory.ServiceFactory2
import flags.FeatureFlags
import http.client.CustomHttpGet
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.xmlpull.v1.XmlPullParserException
import app.push.PushRegistrationParams
import app.push.PushRegistrationResult
import io.reactivex.Observable
import io.reactivex.Scheduler
import resources.ResourceIds
import java.io.InputStream
import java.net.URI

class PushDataSourceNetwork : PushRegistrationContract, KoinComponent {

    private val TAG = "PushDataSourceNetwork"

    /**
     * Used only by getDeviceToken, for both subscribeOn and observeOn, so the token arrives on
     * this scheduler and the registration work chained after it also runs there.
     */
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))

    private val featureFlagManager: FeatureFlags by inject()

    private val authManager: AuthServiceClient by inject()

    private val storeRepository: IStoreRepository by inject()

    private val userDetailsService: UserDetailsService by inject(named("userDetailService"))

    /**
     * The same application id is sent when registering and as the applicationIdentifier when
     * deleting, so both calls refer to the same app entry.
     */
    private val appId: String by inject(named("applicationId"))

    private val firebaseInstanceID: FirebaseMessaging by inject(named("firebaseInstance"))

    /**
     * Emits one pair whose first value becomes customerId and whose second becomes storeInstanceId
     * in getPushRegistrationParams. There are two routes: a fast path that reads the preferred
     * store directly, and a lookup through AccountRecordsHelper that fails the stream if no
     * StoreFront store is found.
     */
    internal fun downloadAccountRecordsDoc(
        storeWrapper: IStoreRepository.UserStoreInput
    ): Observable<Pair<String, String>> {
        val store = storeWrapper.preferredStore
        // The flag is evaluated per store id, so different stores can take different routes.
        val isCWLevel = featureFlagManager.isFeatureEnabled(
            ResourceIds.accountRecordsFromStoreFlag,
            store.storeId
        )
        // With the flag on, the account records are taken straight from the StoreFront store
        if (isCWLevel && store is StoreFrontStore) {
            return Observable.just(Pair(store.serverHostName2, store.appStoreName))
        }
            // Because the lookup sits inside Observable.create, it runs only when subscribed and
            // on the subscriber's thread; no scheduler is applied here.
            return Observable.create { emitter ->
                try {
                    val storeFrontStore = AccountRecordsHelper.fetchStoreFront(storeWrapper)
                    if (storeFrontStore != null) {
                        emitter.onNext(
                            Pair(
                                storeFrontStore.serverHostName2,
                                storeFrontStore.appStoreName
                            )
                        )
                        emitter.onComplete()
                    } else {
                        AppLogger.instance.logWarning(
                            TAG, "expected store in accounts but StoreFront is null"
                        )
                        emitter.onError(Exception("expected store in accounts but StoreFront is null"))
                    }

                } catch (ex: Exception) {
                    AppLogger.instance.logWarning(TAG, ex.message!!)
                    emitter.onError(ex)
                }
            }
        }


    /**
     * Emits the parsed endpoint document for a StoreFront store that has an endpoint URI. Any
     * other store gets an empty EndPointDocument instead of an error, so the zip in
     * getPushRegistrationParams still completes.
     */
    internal fun downloadDeviceRegistrationDoc(
        store: IStoreRepository.UserStoreInput
    ): Observable<EndPointDocument> {
        return Observable.create { emitter ->
            var inputStream: InputStream? = null
            val storeFrontUri = (store.preferredStore as? StoreFrontStore)?.endpointUri
            if (storeFrontUri != null) {
                val storeId = store.preferredStore.storeId
                // The flags tie the authenticated fetch to this store and ask for certificate
                // validation on the request.
                val flags = AMParams.AMAuthFlags()
                flags.setStoreId(storeId)
                flags.isValidateCertificate = true
                val httpGet = CustomHttpGet(storeFrontUri)
                HttpUtil.addCommonGetHeaders(httpGet)
                // The Accept header requests the endpoint content type, which the endpoint parser
                // reads from the stream.
                HttpUtil.setGetAcceptHeader(
                    httpGet, HttpUtil.AcceptHeaderType.ACCEPT_ENDPOINT_CONTENT_TYPE
                )
                try {
                    inputStream = authManager.fetchStream(flags, httpGet)
                    val endPointsParser = ServiceFactory2.createEndpointParser()
                    endPointsParser.parse(inputStream)
                    // generate() is cast to EndPointDocument; a different result type would fail
                    // here with a ClassCastException.
                    emitter.onNext(endPointsParser.generate() as EndPointDocument)
                    emitter.onComplete()
                } catch (e: AMException) {
                    emitter.onError(e)
                } catch (e: XmlPullParserException) {
                    emitter.onError(e)
                } catch (e: ParserException) {
                    emitter.onError(e)
                } finally {
                    if (inputStream != null) {
                        AMUtils.closeQuietly(inputStream)
                    }
                }
            } else {
                // Empty document path: a store without a StoreFront endpoint URI still yields one
                // emission.
                emitter.onNext(EndPointDocument())
                emitter.onComplete()
            }

        }
    }

    /**
     * Wraps the asynchronous Firebase token task as an Observable that emits once on success or
     * errors once on failure.
     */
    internal fun getDeviceToken(): Observable<String> {
        return Observable.create<String> { emitter ->
            firebaseInstanceID.token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    AppLogger.instance.logWarning(TAG,"getInstanceId failed")
                    emitter.onError(Exception("getInstanceId failed"))
                } else {
                    AppLogger.instance.logInfo(TAG,"fetched successfully.")
                    val token = task.result
                    emitter.onNext(token!!)
                    emitter.onComplete()
                }
            }
        }
            .subscribeOn(subscribeScheduler)
            .observeOn(subscribeScheduler)
    }

    override fun getPushRegistrationParams(
        store: IStoreRepository.UserStoreInput
    ): Observable<PushRegistrationParams> {
        AppLogger.instance.logError(TAG,"Getting push registration params")
        // zipWith pairs the first emission of each source, and each source here emits once, so the
        // result emits one params object; an error from any source fails it. Where getEndPoint
        // yields null, `?.url.toString()` produces the text "null" rather than a null value. The
        // user id is filled in by the second zip, after the constructor call.
        return downloadAccountRecordsDoc(store).zipWith(downloadDeviceRegistrationDoc(store)) { accountRecords, deviceEndpoints ->
                    PushRegistrationParams(
                        null,
                        storeId = store.preferredStore.storeId,
                        customerId = accountRecords.first,
                        deviceRegistrationEndpoint = deviceEndpoints.getEndPoint(
                            EndPoint.EPID.DEVICE_MANAGEMENT
                        )?.url.toString(),
                        deviceDeRegistrationEndpoint = deviceEndpoints.getEndPoint(
                            EndPoint.EPID.APPLICATION_DEREGISTRATION
                        )?.url.toString(),
                        storeGuid = store.preferredStore.storeKey,
                        storeInstanceId = accountRecords.second
                    )
                }.zipWith(getUserId(store)) { params, userId ->
            params.userId = userId
            params
        }
    }


    /**
     * Returns the cached user name value when the StoreFront store has one. Otherwise it fetches
     * user details and writes them back to the store before emitting the user id.
     */
    fun getUserId(storeWrapper: IStoreRepository.UserStoreInput): Observable<String> {
        val store = storeWrapper.preferredStore
        if (store is StoreFrontStore) {
            if (store.storeUserNameValue != null) {
                AppLogger.instance.logError(TAG,"UserId found from dB")
                return Observable.just(store.storeUserNameValue!!)
            } else {
                AppLogger.instance.logVerbose(TAG,"UserId not found. Getting userId")
                return this.userDetailsService.userDetailsObservable(store)
                    .flatMap { userDetail ->
                        store.setStoreUserName(userDetail.userId)
                        store.sessionId = userDetail.userName
                        storeRepository.updateStore(storeWrapper.userInput, store)
                        Observable.just(userDetail.userId)
                    }
            }
        }
        // Reached only when the preferred store is not a StoreFrontStore.
        AppLogger.instance.logWarning(TAG,"Error while getting UserId, Store is not CitrixStoreFront")
        return Observable.error(NoDataError())
    }

/**
 * The token must be fetched first because it is part of the posted Device. The network call then
 * runs inside flatMap on the thread where the token was observed, which is subscribeScheduler.
 */
override fun registerDevice(params: PushRegistrationParams): Observable<PushRegistrationResult> {
    AppLogger.instance.logError(TAG, "Registering device")
    return getDeviceToken().flatMap { token ->
        Observable.create<PushRegistrationResult> { emitter ->
            try {
                // The UserApi is bound to this registration's endpoint for each call
                val userApi = getKoin().rootScope.get<UserApi> {
                    parametersOf(
                        params.deviceRegistrationEndpoint!!,
                        params.storeId!!
                    )
                }
                // A synchronous call inside create; any exception it throws is passed to onError
                // by the catch below.
                val result = userApi.devicesPost(
                    citrixCustomerId = params.customerId!!,
                    citrixInstanceId = params.storeGuid!!,
                    citrixUserId = params.userId,
                    device = Device(
                        deliveryType = Device.DeliveryType.pns,
                        name = "Android",
                        token = token,
                        type = Device.Type.mobile,
                        application = DeviceApplication(
                            applicationIdentifier = appId,
                            name = getKoin().rootScope.get<Context>()
                                .getString(
                                    ResourceIds.appName
                                ),
                            version = "25.11.0"
                        ),
                        formFactor = "mobile",
                        id = params.deviceRegistrationId,
                        os = DeviceOs(
                            type = DeviceOs.Type.android,
                            version = Build.VERSION.SDK_INT.toString()
                        ),
                        properties = mapOf(
                            "language" to
                                    ApiClient.getLocale()
                        )
                    )
                )
                // A missing result or id gives an empty registration id instead of an error.
                emitter.onNext(
                    PushRegistrationResult(
                        deviceRegistrationId = result?.id ?: ""
                    )
                )
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }
}

/**
 * Deletes the registration identified by deviceRegistrationId and appId, then emits an empty
 * string on success. No scheduler is applied, so the blocking call runs on the subscriber's
 * thread.
 */
override fun unregisterDevice(
    params: PushRegistrationParams,
    status: String
): Observable<String> {
    AppLogger.instance.logError(TAG, "Unregistering device")
    return Observable.create { emitter ->
        try {
            AppLogger.instance.logInfo(TAG, "trying unregister.")
            // A UserApi is taken from the root scope with this registration's de-registration
            // endpoint and store id.
            val userApi = getKoin().rootScope.get<UserApi>(parameters = UnregisterDeviceUserApiParameters(params))
            // The non-null assertions make a missing customer id, store guid or registration id
            // fail through the catch as an error emission.
            userApi.devicesIdRegistrationsApplicationIdentifierDelete(
                citrixCustomerId = params.customerId!!,
                citrixInstanceId = params.storeGuid!!,
                citrixUserId = params.userId,
                applicationIdentifier = appId,
                id = params.deviceRegistrationId!!
            )
            AppLogger.instance.logInfo(TAG, "unregister successful.")
            emitter.onNext("")
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }
}

    // NOT SUPPORTED IN NETWORK
    override fun savePushRegistrationParams(params: PushRegistrationParams) {
        // Throws at call time rather than through an Observable, so callers must persist params
        // with another data source.
        throw UnsupportedOperationException("save push not possible over network")
    }

    // NOT SUPPORTED IN NETWORK
    override fun removePushRegistrationParams(removeDeviceRegistrationParams: Boolean) {
        // Also throws immediately; removal has to be handled by a non-network source.
        throw UnsupportedOperationException("removePushRegistrationParams is not supported over network")
    }
}
