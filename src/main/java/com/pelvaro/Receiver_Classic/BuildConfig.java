package com.pelvaro.Receiver_Classic;

/**
 * Build constants of the app; callers read FLAVOR by reflection.
 */
public final class BuildConfig {
  public static final String FLAVOR = "receiver";
}
