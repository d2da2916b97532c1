/*
 * Wraps a ResponseSource as a ResultAction, delegating both execution and its string form to it.
 */
package app.auth2

import citrix.auth.api.ResponseSource
import org.apache.http.HttpResponse

class AuthManExecutor(private val authManRequest: ResponseSource) : ResultAction {

    override fun execute(): HttpResponse {
        return authManRequest.execute()
    }

    override fun toString(): String {
        return authManRequest.toString()
    }
}
