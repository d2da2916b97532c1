/*
 * Signals a failed feature-flag fetch, wrapping an underlying exception or error message.
 */
package com.pelvaro.sdk.featureflag.implementation;

public class FeatureFlagFetchException extends Exception {
  public FeatureFlagFetchException(Exception e) {
    super(e);
  }

  public FeatureFlagFetchException(String e) {
    super(e);
  }
}
