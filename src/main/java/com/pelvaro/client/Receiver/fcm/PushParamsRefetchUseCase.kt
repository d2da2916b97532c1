/*
 * Asks PushRepository to refresh push registration params for a store selection and passes its
 * stream through unchanged.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.scope.Scope
import app.push.PushRegistrationParams
import io.reactivex.Observable as Observable2
class PushParamsRefetchUseCase : ObservableUseCase<IStoreRepository.UserStoreInput, PushRegistrationParams>() {

    private val TAG: String = "PushRegistrationUseCase"

    private val scope: Scope = getKoin().rootScope
    /**
     * Resolved lazily from the Koin root scope, so the repository definition is needed only when
     * the use case first runs.
     */
    val repository: PushRepository by lazy { scope.get() }

    override fun createObservable(param: IStoreRepository.UserStoreInput): Observable2<PushRegistrationParams> {
        AppLogger.instance.logVerbose(TAG, "Executing data refresh use case")
        return repository.refresh(param)
    }
}
