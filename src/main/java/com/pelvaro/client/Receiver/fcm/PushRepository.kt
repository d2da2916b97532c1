/*
 * Keeps push registration parameters in step between a network source and a local source, both
 * injected by Koin qualifier. refresh fetches parameters from the network and saves them locally.
 * register reads the local copy, falling back to the network only when it reports NoDataError,
 * then registers the device over the network and passes the returned id to the local source.
 * unregister needs a local copy, unregisters over the network only when the device is flagged as
 * registered, records the outcome locally, and finally removes the stored parameters.
 */
package com.pelvaro.client.Receiver.fcm

import io.reactivex.Observable
import app.push.PushRegistrationParams
import app.push.PushRegistrationRepository
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerException
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class PushRepository : KoinComponent, PushRegistrationRepository {

    val TAG: String = "PushRepository"
    val sharedPrefDataSource: PushRegistrationContract by inject(named("deviceRegistrationSharedPrefDataSource"))
    val networkDataSource: PushRegistrationContract by inject(named("deviceRegistrationSharedPrefNetworkSource"))

    override fun refresh(store: IStoreRepository.UserStoreInput): Observable<PushRegistrationParams> {
       val iobservable =  networkDataSource.getPushRegistrationParams(store)
        // The local save's return value is ignored; the network parameters themselves are
        // re-emitted to the subscriber.
        return iobservable.flatMap { i-> sharedPrefDataSource.savePushRegistrationParams(i)
            return@flatMap Observable.just(i)
        }
    }

    override fun register(store: IStoreRepository.UserStoreInput): Observable<*> {
        val iPushParms = sharedPrefDataSource.getPushRegistrationParams(store)
        // on a missing local copy, fetch the parameters from the network and store them
        val pushParams = iPushParms.onErrorResumeNext { t: Throwable ->
            when (t) {
                is NoDataError -> {
                    // Only NoDataError triggers this network fetch and save; any other error from
                    // the local read reaches the subscriber unchanged.
                    networkDataSource.getPushRegistrationParams(store)
                        .flatMap {
                            sharedPrefDataSource.savePushRegistrationParams(it)
                            return@flatMap Observable.just(it)

                        }
                }
                else -> {
                    Observable.error(t)
                }
            }
        }
        return pushParams.flatMap { pushRegistrationParams ->
            val reSult =  networkDataSource.registerDevice(pushRegistrationParams)
                .flatMap { pushResult ->
                    AppLogger.logError(TAG, "device registered, id obtained, updating")
                    // The id returned by the network is written onto the parameters before the
                    // local registerDevice call, so the local source receives it.
                    pushRegistrationParams.deviceRegistrationId = pushResult.deviceRegistrationId
                    return@flatMap sharedPrefDataSource.registerDevice(pushRegistrationParams)
                }
            reSult
        }
    }

    override fun unregister(store: IStoreRepository.UserStoreInput): Observable<*> {
        val iPushParms = sharedPrefDataSource.getPushRegistrationParams(store)
        val ogpushParams = iPushParms.onErrorResumeNext { t: Throwable ->
            when (t) {
                is NoDataError -> {
                    // Unlike register, a missing local copy here is not fetched from the network
                    // and becomes a generic failure.
                    Observable.error(Exception("No data available for deregistration"))
                }
                else -> {
                    Observable.error(t)
                }
            }
        }

        return ogpushParams.flatMap { pushRegistrationParams ->
            if (pushRegistrationParams.isDeviceRegistered)
                // On network success the local source records "200" as the outcome.
                networkDataSource.unregisterDevice(pushRegistrationParams, null)
                    .flatMap { sharedPrefDataSource.unregisterDevice(pushRegistrationParams, "200") }
                    .onErrorResumeNext { t: Throwable ->
                        var errorDescription = t::class.simpleName
                        // A network failure is not passed on: a ClientException or ServerException
                        // is recorded by its status code, any other error by its class name, and
                        // the stream continues with the local unregister result.
                        if (t is ClientException) {
                             errorDescription = t.statusCode.toString()
                        } else if (t is ServerException) {
                            errorDescription = t.statusCode.toString()
                        }

                        sharedPrefDataSource.unregisterDevice(pushRegistrationParams, errorDescription)
                    }
            else {
                // Emitting an empty string keeps the stream going, so the cleanup below still runs
                // for a device that was never registered.
                AppLogger.logVerbose(TAG, "Device not registered")
                // even cleanup additional information from shared pref
                Observable.just("")
            }
        }.doOnNext {
            // Runs for each item either branch emits, and clears the stored parameters after the
            // outcome has been recorded.
            sharedPrefDataSource.removePushRegistrationParams(true)
        }
    }
}
