/*
 * Starts push registration for a store selection through PushRepository and presents the stream as
 * PushRegistrationResult values.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.scope.Scope
import app.push.PushRegistrationResult
import io.reactivex.Observable as Observable2
class PushRegistrationUseCase :
    ObservableUseCase<IStoreRepository.UserStoreInput, PushRegistrationResult>() {

    private val TAG: String = "PushRegistrationUseCase"

    private val scope: Scope = getKoin().rootScope
    /**
     * Looked up in the Koin root scope on first access.
     */
    val repository: PushRepository by lazy { scope.get() }

    override fun createObservable(param: IStoreRepository.UserStoreInput): Observable2<PushRegistrationResult> {
        AppLogger.instance.logVerbose(TAG, "Executing register use case")
        // The cast is unchecked because of type erasure: a wrong element type is not caught here
        // but surfaces as ClassCastException where a subscriber uses the value.
        @Suppress("UNCHECKED_CAST")
        return repository.register(param) as Observable2<PushRegistrationResult>
    }
}
