package com.pelvaro.unleash;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "coverage";
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvaro.unleash";
}
