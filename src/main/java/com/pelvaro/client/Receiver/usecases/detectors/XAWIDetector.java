/*
 * Supplies UrlUtil's XA web interface path for the request URL as WIDetector's default probe
 * target.
 */
package com.pelvaro.client.Receiver.usecases.detectors;

import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;

public class XAWIDetector extends WIDetector {

  @Override
  protected URL getWIPathURL() {
    return UrlUtil.getXAWIPath(getRequest().getUrl());
  }
}
