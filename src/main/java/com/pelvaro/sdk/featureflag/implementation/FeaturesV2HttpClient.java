/*
 * Specializes BaseHttpClient for the feature service. getUrl builds an HTTPS URL with one query
 * parameter per ClientInfo property, getAuthorization returns a fixed header value, and
 * parseResponse turns the JSON "toggles" array into a map from flag name to Boolean. When an
 * analytics instance exists, parse success or failure is reported as an event.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.net.Uri;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesV2HttpClient extends BaseHttpClient{

  private static final Logger logger = Logger.getLogger("FeaturesV2HttpClient");

  private String host = "features.service.example";
  private String scheme = "https";
  private final ClientInfo userInfo;

  public FeaturesV2HttpClient(ClientInfo userInfo) {
    this.userInfo = userInfo;
  }

  @Override
  protected Map parseResponse(String stringResponse) {
    Map featureFlagMap = new HashMap();
    GoogleAnalyticsAPI googleAnalytics = GoogleAnalyticsAPI.getNullableInstance();
    try {
      JSONObject jsonObject = new JSONObject(stringResponse);
      // Expects {"toggles":[{"name":...,"enabled":true|false},...]}; a missing key or a wrong
      // value type raises JSONException.
      JSONArray flags = jsonObject.getJSONArray("toggles");
      for (int i = 0; i < flags.length(); i++) {
        JSONObject flag = flags.getJSONObject(i);
        // If a name appears more than once, the later entry overwrites the earlier one.
        featureFlagMap.put(flag.getString("name"), flag.getBoolean("enabled"));
      }
    } catch (JSONException ex) {
      if (googleAnalytics != null) {
        googleAnalytics.saveEventHit("FeatureFlags", "ParseFeatures",
            1, "Failure");
      }
      logger.error("Failed to parse fetch response: " + stringResponse);
      // Any parse error returns null, never a partially filled map.
      return null;
    }
    if(googleAnalytics != null) {
      googleAnalytics.saveEventHit("FeatureFlags", "ParseFeatures", 0, "Success");
    }
    return featureFlagMap;
  }

  @Override
  protected String getAuthorization() {
    return "<FEATURES_AUTHORIZATION_TOKEN>";
  }

  @Override
  protected String getUrl() {
    Uri.Builder urlBuilder = new Uri.Builder();
    // encodedAuthority uses the host string as is, without further encoding.
    urlBuilder.scheme(scheme)
        .encodedAuthority(host)
        .path("api/frontend/all");

    // Each property value is added through toString, so the Integer "Sdk" becomes decimal text,
    // and appendQueryParameter percent-encodes the key and value.
    for (Map.Entry entry : (Set<Map.Entry>) userInfo.buildProperties().entrySet()) {
      urlBuilder.appendQueryParameter((String) entry.getKey(), entry.getValue().toString());
    }
    return urlBuilder.toString();
  }
}
