/*
 * Use-case result holding a ResponseType, an optional ErrorType and the raw user input text, the
 * last kept private.
 */
package app.params2

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.usecases.UseCase

/**
 * Result that will get back to user.
 */
class UserInputResult(val result: ResponseType, val errorType: ErrorType?, private val userInput: String) : UseCase.UseCaseResult {

    /**
     * Unlike the properties, this text also includes the private user input.
     */
    override fun toString(): String {
        return "Response{mResult=$result, mErrorType=$errorType, mUserInput=$userInput}"
    }
}
