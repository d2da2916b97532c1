/*
 * Result carrying an integer code and an optional throwable, both kept private.
 */
package app.params2

import com.pelvaro.client.Receiver.usecases.UseCase

class ErrorResult(private val code: Int, private val cause: Throwable? = null) : UseCase.UseCaseResult
