package com.pelvaro.vpn.pool;

/**
 * An object pool well get objects from this pool, and release objects to this
 * pool.
 * 
 * {@hide}
 */
public interface Pool<T extends Poolable<T>> {
	/**
	 * Returns a pooled element, or a new one when none is idle.
	 */
	public T acquire();

	public void release(T element);
}
