package com.pelvaro.client.module.vd;

import app.geometry.Size;

/**
 * An interface for a class that can change the resolution of the application.
 */
public interface ResolutionChanger
{
  /**
   * The negotiated and force flags are passed through to the implementation unchanged.
   */
  public void     setResolution(Size preferred, boolean negotiated, boolean force);
  public boolean isResolutionChangeReady();
  public void toggleTwModeRequest();
}
