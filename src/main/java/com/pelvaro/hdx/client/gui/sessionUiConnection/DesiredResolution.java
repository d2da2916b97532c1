/*
 * Stateless singleton that turns the profile's DesiredHRes and DesiredVRes values into a (width,
 * height) pair, where (0, 0) means no desired size.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import com.pelvaro.hdx.client.LogHelper.LogSink;
import com.pelvaro.hdx.client.icaprofile.Profile;

import kotlin.Pair;

public final class DesiredResolution {
  public static final DesiredResolution INSTANCE = new DesiredResolution();


  private DesiredResolution() {
  }
  public final Pair<Integer, Integer> resolve(Profile profile, LogSink logCallback) {

    // the ICA setting is defaulted to the server supplied initial resolution
    final long profileDesiredWidth = Profile.ProfileValues.getLong2(profile, "DesiredHRes", 10, 4294967295L);
    final long profileDesiredHeight = Profile.ProfileValues.getLong2(profile, "DesiredVRes", 10, 4294967295L);
    int width = 0;
    int height = 0;
    // 4294967295L, also passed to getLong2, marks a value as not supplied; if either key yields
    // it, both dimensions stay 0.
    if (profileDesiredWidth != 4294967295L && profileDesiredHeight != 4294967295L) {
      if (logCallback != null) {
        logCallback.log("initilization - user setting says to use server supplied resolution, and server has supplied values");
      }
      boolean defaultSize = false;
      // A value outside 1..Integer.MAX_VALUE in either key replaces both with 1024x768, so 0x900
      // gives 1024x768; this also keeps the int casts below from overflowing.
      if (profileDesiredWidth <= 0 || profileDesiredWidth > 2147483647L || profileDesiredHeight <= 0 || profileDesiredHeight > 2147483647L) {
        defaultSize = true;
      }
      height = (defaultSize ? 768 : ((int) profileDesiredHeight));
      width = (defaultSize ? 1024 : ((int) profileDesiredWidth));
    }
    return new Pair<>(width, height);
  }
}
