/*
 * Wraps a synchronized, size-limited pool built by Pools. Its manager makes new entries through
 * the subclass's create and passes acquire and release events to onAcquire and onRelease. With
 * xModule set, create must return the pool entry itself, which is then bound to the pool.
 * Otherwise create's result is stored in the obj field of a new PoolableObject wrapper. acquire
 * returns the pooled entry, cast to T without a check.
 */
package com.pelvaro.vpn.pool;

public abstract class ObjectPool<T> {

	private final Pool<PoolableObject> sPool;
	private final boolean xModule;
	private final int poolLimit;

	public abstract PoolableObject create();
	public abstract void onAcquire(PoolableObject obj);
	public abstract void onRelease(PoolableObject obj);

	@SuppressWarnings("unchecked")
	public T acquire() {
		return (T) sPool.acquire();
	}

	public ObjectPool(int limit, boolean xmodule) {
		xModule = xmodule;
		poolLimit = limit;
		sPool = Pools.synchronizedPool(Pools.finitePool(new PoolableManager<PoolableObject>() {
			
			@Override
			public PoolableObject newInstance() {
				PoolableObject res = null;
				// xModule: created objects are pooled themselves; otherwise they are wrapped
				if(xModule) {
					res = create();
					res.setPool(sPool);
				} 
				else {
					res = new PoolableObject(sPool);
					res.obj = create();
				}
				return res;
			}
			
			@Override
			public void onAcquired(PoolableObject element) {
				onAcquire(element);
			}
			
			@Override
			public void onReleased(PoolableObject element) {
				onRelease(element);
			}
		}, poolLimit));
	}
}
