package com.pelvaro.client.Receiver.fcm

import T9.i_2

abstract class ObservableZipUtil {

    companion object {
        @JvmStatic
        fun <T1 : Any, T2 : Any, R : Any> i_2<T1>.zipWith2(other: i_2<T2>, biFunction: (T1, T2) -> R): i_2<R>  {
            return this.zipWith(other) { t1: T1, t2: T2 -> biFunction(t1, t2) }
        }
    }
}
