/*
 * Fixed-capacity LIFO pool: release pushes an instance onto an array stack, and acquire pops the
 * most recently released one and clears its slot. Releasing an instance the pool already holds (by
 * identity) throws IllegalStateException, and releasing into a full pool returns false.
 */
package app.pool

import androidx.core.util.Pools

open class BoundedObjectPool<T : Any>(maxSize: Int) : Pools.Pool<T> {

    private var size: Int = 0
    private val elements: Array<Any?>

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        this.elements = arrayOfNulls(maxSize)
    }

    private operator fun contains(element: Any): Boolean {
        for (i in 0 until size)
            if (elements[i] === element)
                return true
        return false
    }

    override fun acquire(): T? {
        return if (size > 0) {
            elements[--size].also {
                elements[size] = null
            } as T
        } else {
            null
        }
    }

    override fun release(instance: T): Boolean {
        check(instance !in this) { "Already in the pool!" }
        return if (size < elements.size) {
            elements[size++] = instance
            true
        } else {
            false
        }
    }
}
