package app.guard

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The policies in force, keyed by policy key, and the callbacks told when they change.
 */
object CookieStore2 {
    val policies: MutableMap<String, Any> = ConcurrentHashMap()
    val subscribers: MutableList<() -> Unit> = CopyOnWriteArrayList()
}
