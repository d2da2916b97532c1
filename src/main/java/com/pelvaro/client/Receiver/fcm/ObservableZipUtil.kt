/*
 * Gives RxJava's zipWith a Kotlin lambda form, pairing the nth items of both Observables through
 * biFunction.
 */
package com.pelvaro.client.Receiver.fcm

import io.reactivex.Observable

abstract class ObservableZipUtil {

    companion object {
        @JvmStatic
        fun <T1 : Any, T2 : Any, R : Any> Observable<T1>.zipWith2(other: Observable<T2>, biFunction: (T1, T2) -> R): Observable<R>  {
            return this.zipWith(other) { t1: T1, t2: T2 -> biFunction(t1, t2) }
        }
    }
}
