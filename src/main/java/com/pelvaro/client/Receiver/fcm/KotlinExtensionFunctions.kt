package com.pelvaro.client.Receiver.fcm

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * Kotlin helper for zipping RxJava observables with a Kotlin function.
 */
fun <T : Any, U : Any, V : Any> Observable<T>.zipWith(other: Observable<U>, biFunction: (T, U) -> V): Observable<V> {
    // Wraps the Kotlin lambda in an explicit BiFunction so the RxJava overload is picked over this
    // extension.
    return this.zipWith(other, object : BiFunction<T, U, V> {
        override fun apply(t: T, u: U): V {
            return biFunction.invoke(t, u)
        }
    })
}
