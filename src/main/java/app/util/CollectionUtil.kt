/*
 * Extension and factory helpers that avoid needless allocation: the hash collections are presized
 * through capacityFor, and small lists collapse to empty or single-element lists.
 */
package app.util

// Room for n entries without rehashing at the default load factor
private fun capacityFor(n: Int): Int =
    if (n < 3) 3 else 1 + n + n / 3


fun <T: Any> MutableCollection<in T>.addIfNotNull(element: T?) {
    if (element != null) {
        this.add(element)
    }
}

/**
 * With two or more entries, the receiver itself is trimmed and returned, so later changes to it
 * show through.
 */
fun <T> ArrayList<T>.toCompactList(): List<T> = when (size) {
    0 -> emptyList()
    1 -> listOf(first())
    else -> {
        trimToSize()
        this
    }
}

/**
 * A repeated element keeps its first position but takes its last index: [a, b, a] gives {a=2,
 * b=1}.
 */
inline fun <T> Iterable<T>.associateWithIndex(): Map<T, Int> {
    val result = LinkedHashMap<T, Int>()

    var index = 0
    for (element in this) {
        result[element] = index++
    }
    return result
}

fun <K, V> newHashMapWithCapacity(capacity: Int): HashMap<K, V> =
    HashMap<K, V>(capacityFor(capacity))

fun <T> newHashSetWithCapacity(capacity: Int): HashSet<T> =
    HashSet<T>(capacityFor(capacity))

fun <T> newLinkedHashSetWithCapacity(capacity: Int): LinkedHashSet<T> =
    LinkedHashSet<T>(capacityFor(capacity))
