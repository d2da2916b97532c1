/*
 * A pool entry that holds its own list link and pooled flag, the pool it returns to, and an
 * optional wrapped payload in obj.
 */
package com.pelvaro.vpn.pool;

public class PoolableObject implements Poolable<PoolableObject> {

	public PoolableObject() {
		sPool = null;
	}

	PoolableObject(Pool<PoolableObject> pool) {
		sPool = pool;
		obj = null;
	}

	void setPool(Pool<PoolableObject> pool) {
		sPool = pool;
	}

	@Override
	public void setNextPoolable(PoolableObject element) {
		mNext = element;
	}

	@Override
	public PoolableObject getNextPoolable() {
		return mNext;
	}

	@Override
	public boolean isPooled() {
		return mIsPooled;
	}

	/**
	 * Does nothing when no pool is bound, as with the public constructor before setPool is called.
	 */
	public void release() {
		if(null != sPool) {
			sPool.release(this);
		}
	}

	@Override
	public void setPooled(boolean isPooled) {
		mIsPooled = isPooled;
	}

	private PoolableObject mNext;
	private boolean mIsPooled;
	Pool<PoolableObject> sPool = null;
	Object obj;
}
