package com.pelvaro.client.module.wd;

/**
 * Told when the host switches the session between graphics mode (1) and text mode (2).
 */
public interface ModeChangeListener
{
    void modeChange(int newMode);
}
