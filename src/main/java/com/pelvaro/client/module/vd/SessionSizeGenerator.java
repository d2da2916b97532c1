/*
 * Contract for an object that accepts session size listeners.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.hdx.client.session.SessionSizeListener;

public interface SessionSizeGenerator {
    public void addSessionSizeListener(SessionSizeListener sListener);
}
