/*
 * Collects the identity and management fields shared by feature-flag clients from a Builder. The
 * constructor copies the builder's context, managedBy and provisioningState, then derives the
 * device id, customer id, user id and management mode from the info bundle. Subclasses implement
 * build() and self(). The package-visible final fields are read by subclasses when they build
 * request properties.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

/**
 * BaseUser built with builder pattern
 */
public abstract class BaseUser {
  static private final Logger logger = Logger.getLogger("BaseUser");
  final Context context;
  final String deviceId;
  final String customerId;
  final String managedBy;
  final String provisioningState;
  final String userId;
  final String managementMode;

  /**
   * Turns null into an empty string so every key is still present; the raw Map accepts any value
   * type.
   */
  static void putValue(Map map, String key, String value) {
    if (value == null) {
      value = "";
    }
    map.put(key, value);
  }


  /**
   * Returns null when the package lookup fails, and putValue later turns that into an empty
   * string.
   */
  String getAppVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      logger.error("Failed to get app version name: " + context.getPackageName());
      return null;
    }
  }

  /**
   * A missing or empty customerId falls back to "Unmanaged-Sdk".
   */
  static String getCustomerId(Bundle bundle) {
    String customerId = bundle.getString("customerId", "");
    if (TextUtils.isEmpty(customerId)) {
      customerId = "Unmanaged-Sdk";
    }
    return customerId;
  }

  /**
   * A missing or empty deviceId is replaced by the app's stored or newly created GUID from
   * AppUtils.
   */
  static String getDeviceId(Context context, Bundle bundle) {
    String deviceId = bundle.getString("deviceId", "");
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = AppUtils.getOrCreateDeviceGuid(context);
    }

    return deviceId;
  }

  protected BaseUser(Builder builder) {
    context = builder.context;
    managedBy = builder.managedBy;
    provisioningState = builder.provisioningState;

    // The bundle must be non-null, since the calls below dereference it.
    Bundle bundle = builder.bundle;

    deviceId = getDeviceId(context, bundle);
    customerId = getCustomerId(bundle);
    // Stays null when the bundle has no userId.
    userId = bundle.getString("userId");
    // Depends only on whether the bundle has any entries: an empty bundle gives "Unmanaged", and a
    // bundle holding any key, even an unrelated one, gives "Managed".
    managementMode = bundle.size() == 0 ? "Unmanaged" : "Managed";
  }

  protected static abstract class Builder {
    final Context context;
    final Bundle bundle;
    String managedBy;
    String provisioningState;

    /**
     * The product managing the application.
     */
    public Builder setManagedBy(String managedBy) {
      this.managedBy = managedBy;
      // The declared return type is the base Builder, so build() called afterwards is typed as
      // BaseUser and callers cast it, as refresh does for ClientInfo.
      return self();
    }

    /**
     * The provisioning state of the application.
     */
    public Builder setProvisioningState(String provisioningState) {
      this.provisioningState = provisioningState;
      return self();
    }

    public Builder(Context context, Bundle bundle) {
      this.context = context;
      this.bundle = bundle;
    }

    public abstract BaseUser build();

    protected abstract Builder self();
  }
}
