package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.io.net.ip.proxy.Proxy;

import java.util.Vector;

/**
 * Class encapsulating the set of proxies to try, arranged in layers.
 * 
 * 
 */
public final class ProxyChain {

	final Vector layers = new Vector();

	int[] currentProxy = null;

	boolean moreProxies = true;

	public void reset() {
		// All indices start at 0; layers can no longer be added once this has run.
		currentProxy = new int[layers.size()];
		moreProxies = true;
	}

	public ProxyChain addLayer(Proxy[] proxies) {
		if (currentProxy != null) {
			throw new IllegalStateException("Cannot add more layers now");
		}
		// Null or empty layers are dropped, so layer indices count only non-empty layers.
		if (proxies != null && proxies.length > 0) {
			layers.addElement(proxies);
		}
		return this;
	}

	public Proxy[] getProxies() {

		if (!moreProxies) {
			return null;
		}
		// first initialize the list of proxies
		if (currentProxy == null) {
			reset();
		}
		Proxy[] ret = new Proxy[layers.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = getLayer(i)[currentProxy[i]];
		}
		return ret;
	}

	/**
	 * Try the next proxy, skipping the given level.
	 * 
	 * @param levelFailed
	 *            the level of the proxy to skip.
	 */
	public void skipProxy(int levelFailed) {
		// A level beyond the last layer counts as the last layer.
		if (levelFailed >= currentProxy.length) {
			levelFailed = currentProxy.length - 1;
		}
		int current = levelFailed;
		if (moreProxies) {
			// Advances like an odometer: the failed level moves on, and when it wraps to 0 the
			// level above it moves too. For example, with layers of sizes 2 and 3, [0,2] skipped
			// at level 1 gives [1,0].
			for (; current >= 0; current--) {
				currentProxy[current]++;
				if (currentProxy[current] < getLayer(current).length) {
					break;
				}
				else {
					currentProxy[current] = 0;
				}
			}
		}
		// All combinations are used up once the top level wraps, and getProxies then returns null.
		if (current < 0) {
			moreProxies = false;
		}
	}

	private Proxy[] getLayer(int i) {
		return (Proxy[]) layers.elementAt(i);
	}
}
