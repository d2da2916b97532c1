/*
 * Use-case request wrapping one user store input from the store repository.
 */
package app.params2

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.usecases.UseCase

class StoreWrapperRequest(val storeWrapper: IStoreRepository.UserStoreInput) : UseCase.UseCaseRequest {

    /**
     * Shows only the wrapped store's address, in single quotes.
     */
    override fun toString(): String {
        return "Request{mStoreAddress='" + storeWrapper.store.address + '\''.toString() + '}'.toString()
    }
}
