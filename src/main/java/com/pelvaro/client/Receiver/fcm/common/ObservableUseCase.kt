package com.pelvaro.client.Receiver.fcm.common

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class ObservableUseCase<T, U>(): KoinComponent {

    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val observeScheduler: Scheduler by inject(named("defaultIOScheduler"))

    /**
     * Executes the current use case.
     *
     * @param observer [DisposableObserver] which will be listening to the observable build
     * by [createObservable] ()} method.
     * @param param Parameters (Optional) used to build/execute [createObservable]'.
     */
    open fun execute(param:T, observer: DisposableObserver<U>) {
        // Each call builds a fresh stream; subscription work and delivery both run on the injected
        // "defaultIOScheduler", so observers are not called back on the main thread.
        val observable = this.createObservable(param)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
        // Only the latest subscription is kept; calling execute again replaces it, and dispose
        // then releases only that one.
        disposable = observable.subscribeWith(observer)
    }

    private lateinit var disposable: Disposable

    /**
     * Returns the Observable which represents the use case. It should only to subscribed to/run.
     */
    protected abstract fun createObservable(param:T): Observable<U>

    /**
     * Returns the raw stream with no schedulers applied and nothing stored, so dispose has no
     * effect on it.
     */
    open fun execute(param: T): Observable<U> = createObservable(param)


    /**
     * Method for disposing the disposable.
     */
    open fun dispose() {
        // Throws if dispose is called before the observer overload of execute has run, since
        // disposable is lateinit.
        disposable.dispose()
    }
}
