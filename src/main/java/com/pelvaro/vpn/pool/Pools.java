/*
 * Builds two Pool implementations for Poolable objects. FinitePool keeps released objects in a
 * stack linked through each object's own next link, capped at limit entries; acquire pops the top
 * or asks the manager for a new instance, and release pushes unless the stack is full.
 * SynchronizedPool wraps any pool so that acquire and release run under one lock.
 */
package com.pelvaro.vpn.pool;

/**
 * Makes pools of Poolable objects: a finite pool keeps at most a given number of released objects in a list
 * chained through the objects themselves, and a synchronized pool guards another pool with a lock.
 */
public final class Pools {

    private Pools() {
    }

    public static <T extends Poolable<T>> Pool<T> finitePool(PoolableManager<T> manager, int limit) {
        return new FinitePool<>(manager, limit);
    }

    public static <T extends Poolable<T>> Pool<T> synchronizedPool(Pool<T> pool) {
        return new SynchronizedPool<>(pool);
    }

    private static final class FinitePool<T extends Poolable<T>> implements Pool<T> {
        private final PoolableManager<T> manager;
        private final int limit;
        private T root;
        private int count;

        FinitePool(PoolableManager<T> manager, int limit) {
            // A limit of zero or less is refused.
            if (limit <= 0) {
                throw new IllegalArgumentException("The pool limit must be > 0");
            }
            this.manager = manager;
            this.limit = limit;
        }

        @Override
        public T acquire() {
            T element;
            if (root != null) {
                // Pops the most recently released object.
                element = root;
                root = element.getNextPoolable();
                count--;
            } else {
                element = manager.newInstance();
            }
            // The manager may return null, which is passed back without any callback.
            if (element != null) {
                // Clears the link and the pooled mark so that a later release can push the object
                // again.
                element.setNextPoolable(null);
                element.setPooled(false);
                manager.onAcquired(element);
            }
            return element;
        }

        @Override
        public void release(T element) {
            // An object already in the pool is ignored, so releasing it twice cannot link it into
            // the stack twice.
            if (element.isPooled()) {
                return;
            }
            // When the stack is full the object is not kept, but onReleased still runs.
            if (count < limit) {
                count++;
                element.setNextPoolable(root);
                element.setPooled(true);
                root = element;
            }
            manager.onReleased(element);
        }
    }

    private static final class SynchronizedPool<T extends Poolable<T>> implements Pool<T> {
        private final Pool<T> pool;

        SynchronizedPool(Pool<T> pool) {
            this.pool = pool;
        }

        @Override
        public synchronized T acquire() {
            return pool.acquire();
        }

        @Override
        public synchronized void release(T element) {
            pool.release(element);
        }
    }
}
