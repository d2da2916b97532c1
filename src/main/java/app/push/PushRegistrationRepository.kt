package app.push

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import io.reactivex.Observable

/**
 * Registers the device for a store's push notifications, and refreshes or removes that
 * registration.
 */
interface PushRegistrationRepository {
    fun refresh(store: IStoreRepository.UserStoreInput): Observable<PushRegistrationParams>

    fun register(store: IStoreRepository.UserStoreInput): Observable<*>

    fun unregister(store: IStoreRepository.UserStoreInput): Observable<*>
}
