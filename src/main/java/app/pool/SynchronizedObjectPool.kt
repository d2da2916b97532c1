/*
 * Wraps each acquire and release of the bounded pool in a private lock, so threads sharing one
 * pool never interleave stack updates.
 */
package app.pool

class SynchronizedObjectPool<T : Any>(maxSize: Int) : BoundedObjectPool<T>(maxSize) {

    private val internalLock = Any()

    override fun acquire(): T? {
        synchronized(internalLock) {
            return super.acquire()
        }
    }

    override fun release(instance: T): Boolean {
        synchronized(internalLock) {
            return super.release(instance)
        }
    }
}
