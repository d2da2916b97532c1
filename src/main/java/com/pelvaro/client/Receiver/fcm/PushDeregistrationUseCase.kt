/*
 * Delegates deregistration for a store selection to PushRepository and exposes the outcome as a
 * stream of strings.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.scope.Scope
import io.reactivex.Observable as Observable2
class PushDeregistrationUseCase :
    ObservableUseCase<IStoreRepository.UserStoreInput, String>() {

    private val TAG: String = "PushDeregistrationUseCase"

    private val scope: Scope = getKoin().rootScope
    /**
     * Looked up in the Koin root scope on first access, not at construction.
     */
    val repository: PushRepository by lazy { scope.get() }

    override fun createObservable(param: IStoreRepository.UserStoreInput): Observable2<String> {
        AppLogger.instance.logVerbose(TAG, "Executing unregister use case")

        // toString turns each emitted value into text, whatever type unregister emits.
        return  repository.unregister(param).map { it.toString() }
    }
}
