/*
 * Use-case request that carries one StoreFrontStore and is open for subclassing.
 */
package app.params2

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCase

open class StoreRequest(val store: StoreFrontStore) : UseCase.UseCaseRequest
