package com.pelvaro.client.Receiver.ui.fragments.preferences

import com.pelvaro.client.Receiver.usecases.UseCase
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A use case that reports its result through a UseCase callback; sendRequest runs it and suspends
 * until the callback answers, with the success or the error result alike.
 */
interface CustomUseCase<Q, P> {
    fun run(requestValues: Q?, useCaseCallback: UseCase.UseCaseCallback<P>)
}

suspend fun <P> CustomUseCase<Void, P>.sendRequest(): P = suspendCoroutine { cont ->
    run(null, object : UseCase.UseCaseCallback<P> {
        override fun onSuccess(resultResponse: P) = cont.resume(resultResponse)

        override fun onError(errorResponse: P) = cont.resume(errorResponse)
    })
}
