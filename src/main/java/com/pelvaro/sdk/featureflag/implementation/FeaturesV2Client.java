/*
 * Holds the process-wide feature-flag state. getInstance lazily creates a single client that loads
 * previously saved features from storage. refresh builds a ClientInfo and a FeaturesV2HttpClient,
 * and fetchAndSave then replaces and persists the features after a successful fetch. Flag lookups
 * and the expiry check read the current features and fall back to FeatureFlagConstants defaults
 * when none are loaded. Once the instance exists, the context given to later getInstance calls is
 * not used.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.BaseFeatures;
import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeaturesV2Client {

  private static final Logger logger = Logger.getLogger("FeaturesV2-Client");
  /**
   * One day; each successful fetch sets the expiry to the current time plus this interval.
   */
  private static final long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);

  /**
   * Null until a load or fetch provides features; lookups then serve defaults and isExpired
   * reports true.
   */
  FeaturesV2Features features;

  private static FeaturesV2Client instance;

  /**
   * Returns the status of the flag, or its default value when no features are loaded.
   */
  public FeatureFlagStatus getFeatureFlag(String flagName) {
    // Read once into a local so the null check and the lookup use the same reference, even if
    // fetchAndSave replaces the field meanwhile.
    BaseFeatures features = this.features;
    if (features == null) {
      Map defaultFlags = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
      logger.warning("FeaturesV2 is not available, return default value {" + flagName + " : " + defaultFlags.get(flagName) + "}");
      return FeatureFlagStatus.fromBoolean((Boolean) defaultFlags.get(flagName));
    }
    return features.getFeatureFlag(flagName);
  }

  /**
   * Returns the status map of all flags, or the default values when no features are loaded.
   */
  public Map getFeatureFlags() {
    BaseFeatures features = this.features;
    if (features == null) {
      logger.warning("FeaturesV2 is not available, return default map.");
      // Builds a new map on every call, converting each default Boolean through putFlag.
      HashMap map = new HashMap<String, FeatureFlagStatus>();
      FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach( (key, value) -> putFlag(map, key, value) );
      return map;
    }
    return features.getFFStatusMap();
  }

  public boolean isExpired() {
    if (features == null) {
      return true;
    }
    // Expired strictly after the stored expiry time, e.g. an expiry of T is still valid at T and
    // expired at T+1.
    return System.currentTimeMillis() > features.getExpiryTime();
  }

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public static synchronized FeaturesV2Client getInstance(Context context) {
    if (instance == null) {
      instance = new FeaturesV2Client(context);
    }
    return instance;
  }

  private static void putFlag(Map map, String flagName, Boolean flagValue) {
    map.put(flagName, FeatureFlagStatus.fromBoolean(flagValue));
  }

  public boolean refresh(Context context, Bundle mdmInfo, String managedBy, String provisioningState) {
    ClientInfo clientInfo = (ClientInfo) new ClientInfo.Builder(context, mdmInfo)
        .setManagedBy(managedBy)
        .setProvisioningState(provisioningState)
        .build();

    FeaturesV2HttpClient client = new FeaturesV2HttpClient(clientInfo);
    return fetchAndSave(context, client);
  }

  boolean fetchAndSave(Context context, FeaturesV2HttpClient client) {
    logger.enter("refresh feature flags.");
    try {
      Map featureFlagValueMap = client.fetch();
      // The expiry counts from when the fetch finished, e.g. a fetch completing at time T gives T
      // + 86,400,000 ms.
      long expiryTime = System.currentTimeMillis() + refreshIntervalMillis;
      // The in-memory features are replaced before saving. Only a FeatureFlagFetchException leads
      // to false, and then the previous features stay in place.
      features = new FeaturesV2Features(expiryTime, featureFlagValueMap);
      features.save(context);
      return true;
    } catch (FeatureFlagFetchException e) {
      logger.error("Failed to refresh Feature Flags", e);
      return false;
    } finally {
      logger.exit("refresh feature flags.");
    }
  }

  private FeaturesV2Client(Context context) {
    // load can yield null, in which case lookups serve defaults until a refresh succeeds.
    features = FeaturesV2Features.load(context);
  }
}
