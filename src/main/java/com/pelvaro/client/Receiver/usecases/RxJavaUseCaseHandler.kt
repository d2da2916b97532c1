/*
 * Runs use cases on the RxJava io scheduler and delivers their results on the Android main thread.
 * executeUseCase wraps a UseCase in a Single, and EmitterCallback adapts that Single's emitter to
 * UseCaseCallback. Errors travel as RxJavaThrowableError so the original UseCaseResult can be
 * unwrapped for the caller's onError. executeWithObserver applies the same threading to the stream
 * built by a ResponseFactory.
 */
package com.pelvaro.client.Receiver.usecases

import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseCallback
import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseRequest
import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseResult
import com.pelvaro.client.Receiver.util.AppLogger
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RxJavaUseCaseHandler private constructor() {
    private object SingletonHolder {
        val instance = RxJavaUseCaseHandler()
    }

    companion object {
        /**
         * Returns the one instance created by SingletonHolder.
         */
        val instance: RxJavaUseCaseHandler by lazy {
            SingletonHolder.instance
        }
        private val logTag = "RxJavaUseCaseHandler"

    }

    class EmitterCallback(private val emitter: SingleEmitter<UseCaseResult>) : UseCaseCallback<UseCaseResult> {

        override fun onSuccess(response: UseCaseResult) {
            emitSuccess(response)
        }

        fun emitError(error: UseCaseResult) {
            emitter.onError(RxJavaThrowableError(error))
        }

        fun emitSuccess(response: UseCaseResult) {
            emitter.onSuccess(response)
        }

        override fun onError(error: UseCaseResult) {
            emitError(error)
        }
    }

    /**
     * Wraps a UseCaseResult in a Throwable so it can travel through the emitter's error channel.
     * executeUseCase reads mError back out.
     */
    class RxJavaThrowableError(val mError: UseCaseResult) : Throwable()

    fun ioScheduler(): Scheduler = Schedulers.io()
    fun mainScheduler(): Scheduler = AndroidSchedulers.mainThread()

    fun executeUseCase(
        useCase: UseCase<*, *>,
        request: UseCaseRequest,
        callback: UseCaseCallback<UseCaseResult>
    ): Disposable {
        AppLogger.debug(logTag, "Executing request: $request, UseCase: $useCase")
        /**
         * The Single is subscribed at once, so the use case starts on an io thread as soon as this
         * returns. Disposing the returned Disposable stops delivery to callback.
         */
        return Single.create<UseCaseResult> { emitter ->
            runUseCase(useCase, request, emitter)
        }.subscribeOn(ioScheduler())
            .observeOn(mainScheduler())
            .subscribe(
                { response -> callback.onSuccess(response) },
                {
                    // Only errors reported by the use case are forwarded to the callback
                    if (it is RxJavaThrowableError) {
                        callback.onError(it.mError)
                    }
                }
            )
    }

    private fun runUseCase(
        useCase: UseCase<*, *>,
        request: UseCaseRequest,
        emitter: SingleEmitter<UseCaseResult>
    ) {
        // A Single accepts only its first signal. If the use case calls both onSuccess and
        // onError, only the first one reaches the subscriber.
        useCase.execute(request, EmitterCallback(emitter))
    }

    fun executeWithObserver(
        useCase: ResponseFactory,
        request: UseCaseRequest,
        observer: DisposableObserver<UseCaseResult>
    ): Disposable {
        AppLogger.debug(logTag, "Exec request: $request UseCase: $useCase")
        // subscribeWith with a DisposableObserver requires createResponse to return an Observable.
        // The observer receives every emission on the main thread.
        return useCase.createResponse(request)
            .subscribeOn(ioScheduler())
            .observeOn(mainScheduler())
            .subscribeWith(observer)
    }
}
