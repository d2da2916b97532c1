package app.result

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.repository.stores.Resource

sealed class LaunchResult {

    /**
     * Result of a successful App Launch Request
     *
     * @property resource App/Desktop model to be launched
     */
    data class Success(val resource: Resource) : LaunchResult()

    /**
     * Result of a failed App Launch Request
     */
    data class SessionLaunchError(
        val transactionId: String,
        val errorNumber: Int
    ) : LaunchResult()

    /**
     * Error Case (other than session validation) in App Launch Request
     *
     * @property errorType categorizes error type into different cases. Each specific case can be
     * matched to specific error message (separate string resource) for User Display
     */
    data class GeneralError(val errorType: ErrorType) : LaunchResult()

    /**
     * Empty State of App Launch Request
     */
    object Empty : LaunchResult()
}
