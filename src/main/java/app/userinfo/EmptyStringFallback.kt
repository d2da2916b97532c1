/*
 * Supplies an error handler that replaces any failure with a single empty string and then
 * completes.
 */
package app.userinfo

import io.reactivex.Observable
import io.reactivex.ObservableSource
internal object EmptyStringFallback : (Throwable) -> ObservableSource<String> {
    override fun invoke(error: Throwable): ObservableSource<String> {
        return Observable.just("")
    }
}
