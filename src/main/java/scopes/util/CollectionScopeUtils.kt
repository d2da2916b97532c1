/*
 * Merges collections into an insertion-ordered set and drops null and empty member scopes from a
 * sequence.
 */
package scopes.util

import kotlin.reflect.jvm.internal.impl.utils.SmartList
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

/**
 * Utilities for collection and scope manipulation.
 */
object CollectionScopeUtils {

    /**
     * An empty addition returns target unchanged, even if null. A null target returns collection
     * itself. A LinkedHashSet target is changed in place. Any other target is copied, so list [a,
     * b] merged with [b, c] gives {a, b, c}.
     */
    fun <T> mergeCollections(target: Collection<T>?, collection: Collection<T>): Collection<T>? {
        if (collection.isEmpty()) return target
        if (target == null) return collection
        return if (target is LinkedHashSet<T>) {
            target.addAll(collection)
            target
        } else {
            LinkedHashSet<T>(target).apply { addAll(collection) }
        }
    }

    fun filterNonEmptyScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
        return SmartList<MemberScope>().apply {
            scopes.forEach {
                // The empty scope is matched by identity with its singleton.
                if (it != null && it !== MemberScope.Empty.INSTANCE) {
                    add(it)
                }
            }
        }
    }
}
