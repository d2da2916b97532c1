/*
 * Open use-case result that pairs a ResponseType with an optional ErrorType and an optional store,
 * where only the response and the store can be read from outside.
 */
package app.params2

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCase

/**
 * Result that will get back to user.
 */
open class StoreResponseResult(val response: ResponseType, private val errorType: ErrorType?,
                          val store: StoreFrontStore? = null) : UseCase.UseCaseResult {

    /**
     * Leaves the store out of the text.
     */
    override fun toString(): String {
        return "Response : $response, ErrorType : $errorType"
    }
}
