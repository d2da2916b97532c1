/*
 * Base for use cases that build an Observable from a parameter. subscribe runs it on the injected
 * IO scheduler, delivers results on the main-thread scheduler and stores the Disposable.
 * getObservable returns the Observable with no schedulers applied.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.HelperKoinComponent
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class ObservableUseCase2 : HelperKoinComponent {

    private var disposable: Disposable? = null
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val observeScheduler: Scheduler by inject(named("defaultAndroidMainThread"))

    protected abstract fun createObservable(params: Any): Observable<Any>

    fun subscribe(param: Any, observer: DisposableObserver<Any>) {
        // Only the latest subscription is kept, because each call overwrites the stored
        // Disposable.
        disposable =
            createObservable(param).subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribeWith(observer)
    }

    fun getObservable(params: Any): Observable<Any> {
        return createObservable(params)
    }
}
