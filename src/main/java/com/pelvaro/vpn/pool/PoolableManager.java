/*
 * Callbacks a pool uses to build elements and to react when they are acquired or released.
 */
package com.pelvaro.vpn.pool;

public interface PoolableManager<T extends Poolable<T>> {
	public T newInstance();

	public void onAcquired(T element);

	public void onReleased(T element);
}
