package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of proxies a connection goes through, innermost first. A layer may hold
 * alternatives (a null alternative means the layer is left out); getProxies gives one proxy per
 * layer, and skipTo moves past the alternative that failed, until none are left.
 */
public final class ProxyChain {

    private final List<AbstractProxy[]> layers = new ArrayList<>();

    private int[] current;

    private boolean moreProxies = true;

    /** Adds one layer whose alternatives are the given proxies, tried in order. */
    public ProxyChain withProxies(AbstractProxy[] proxies) {
        return add(proxies);
    }

    /** Adds one layer whose alternatives are tried in the given order. */
    public ProxyChain add(AbstractProxy... alternatives) {
        if (current != null) {
            throw new IllegalStateException("Cannot add more layers now");
        }
        if (alternatives != null && alternatives.length > 0) {
            layers.add(alternatives);
        }
        return this;
    }

    public void reset() {
        current = new int[layers.size()];
        moreProxies = true;
    }

    /** One proxy per layer (null where the layer is left out), or null once all are used up. */
    public AbstractProxy[] getProxies() {
        if (!moreProxies) {
            return null;
        }
        if (current == null) {
            reset();
        }
        AbstractProxy[] proxies = new AbstractProxy[layers.size()];
        for (int i = 0; i < proxies.length; i++) {
            proxies[i] = layers.get(i)[current[i]];
        }
        return proxies;
    }

    public AbstractProxy[] nextProxies() {
        return getProxies();
    }

    /** Moves past the alternative in use at the given layer, carrying over to the outer layers. */
    public void skipTo(int level) {
        if (current == null) {
            reset();
        }
        int layer = Math.min(level, current.length - 1);
        for (; layer >= 0 && moreProxies; layer--) {
            if (++current[layer] < layers.get(layer).length) {
                return;
            }
            current[layer] = 0;
        }
        moreProxies = false;
    }

    public void setCurrentIndex(int level) {
        skipTo(level);
    }
}
