/*
 * Returns the value cast to T when matches accepts it, otherwise null.
 */
package app.reflect

fun <T : Any> ActivityKClass.safeCast(
    value: Any?
): T? {
    return if (matches(value)) {
        @Suppress("UNCHECKED_CAST")
        value as T?
    } else null
}
