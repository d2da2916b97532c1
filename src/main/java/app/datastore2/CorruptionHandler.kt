/*
 * Adapts a lambda to the DataStore corruption handler, returning whatever it builds for
 * replacement data.
 */
package app.datastore2

import androidx.datastore.core.CorruptionException

class CorruptionHandler<T>(
    private val produceNewData: (CorruptionException) -> T
) : androidx.datastore.core.CorruptionHandler<T> {
    override suspend fun handleCorruption(e: CorruptionException): T {
        return produceNewData.invoke(e)
    }
}
