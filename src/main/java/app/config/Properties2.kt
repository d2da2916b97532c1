/*
 * Wraps a string-keyed map, which defaults to a new ConcurrentHashMap for each instance. Equality,
 * hash and string form depend only on that map's contents.
 */
package app.config

import java.util.concurrent.ConcurrentHashMap

class Properties2(private val data: MutableMap<String, Any> = ConcurrentHashMap<String, Any>()) {

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        return if (o is Properties2) {
            if (data == o.data) true else false
        } else false
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "Properties(data=" + data + ")"
    }

}
