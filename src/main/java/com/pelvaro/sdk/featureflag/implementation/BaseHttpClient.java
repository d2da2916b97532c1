/*
 * Performs one authenticated GET and turns the response body into a Map. Subclasses supply the
 * URL, the Authorization header value and the parser, and fetch calls them in that order. A
 * non-200 status raises FeatureFlagFetchException carrying the error body, and IOExceptions are
 * wrapped in the same exception. When an analytics instance exists, an event records success or
 * failure with the status code. The connection is disconnected on every exit path.
 */
package com.pelvaro.sdk.featureflag.implementation;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class BaseHttpClient {

  static private final Logger logger = Logger.getLogger("BaseHttpClient");

  protected abstract String getAuthorization();
  protected abstract String getUrl();
  protected abstract Map parseResponse(String stringResponse);

  public Map fetch() throws FeatureFlagFetchException {
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(getUrl());
      urlConnection = (HttpURLConnection) url.openConnection();

      urlConnection.setRequestProperty("Accept", "*/*");
      urlConnection.setRequestProperty("Authorization", getAuthorization());
      urlConnection.setRequestProperty("Content-Type", "application/json");
      urlConnection.setRequestMethod("GET");
      // 10000 ms gives a ten-second read timeout; no connect timeout is set here.
      urlConnection.setReadTimeout(10000);

      // Reading the response code sends the request and waits for the status line.
      int responseCode = urlConnection.getResponseCode();
      GoogleAnalyticsAPI googleAnalytics = GoogleAnalyticsAPI.getNullableInstance();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        if (googleAnalytics != null) {
          googleAnalytics.saveEventHit("FeatureFlags", "FetchFeatures", responseCode, "Failure");
        }
        InputStream errorStream = urlConnection.getErrorStream();
        // The error stream can be null, and then the exception message is an empty string.
        String errorBody = errorStream != null ? readStream(errorStream) : "";
        logger.error("Failed to fetch feature flags: " + errorBody);
        throw new FeatureFlagFetchException(errorBody);
      } else {
        if (googleAnalytics != null) {
          googleAnalytics.saveEventHit("FeatureFlags", "FetchFeatures", responseCode, "Success");
        }
      }
      InputStream inputStream = urlConnection.getInputStream();

      String fetchResult = readStream(inputStream);
      // The parser's result passes through unchanged, including null when FeaturesV2HttpClient
      // fails to parse the JSON.
      Map result = parseResponse(fetchResult);
      return result;
    } catch (IOException ex) {
      throw new FeatureFlagFetchException(ex);
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Concatenates lines with no separators, so line breaks are dropped. If a read fails, it logs
   * the failure and returns the text gathered so far. Try-with-resources closes the reader and the
   * stream.
   */
  static String readStream(InputStream is) {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader rd = new BufferedReader(new InputStreamReader(is))) {
      String line;
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      logger.error("Failed to get feature flags.", e);
    }
    logger.error(sb.toString());
    return sb.toString();
  }
}
