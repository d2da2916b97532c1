package com.pelvaro.vpn.pool;

/**
 * An interface to be implemented by all objects wishes to be supported by
 * pooling framework.
 * 
 * {@hide}
 */
public interface Poolable<T> {

	// use this to help build a linked-list pool
	public void setNextPoolable(T element);

	/**
	 * Pools chain idle elements through this link instead of a separate list.
	 */
	public T getNextPoolable();

	// use this to check whether the object is already in a pool
	public boolean isPooled();

	/**
	 * Set by the pool so an element already pooled is not released twice.
	 */
	public void setPooled(boolean isPooled);
}
