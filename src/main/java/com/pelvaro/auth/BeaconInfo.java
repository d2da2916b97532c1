/*
 * Immutable pairing of a beacon URL with whether it is internal or external. The URL overload
 * wraps the URL in AMUrl, whose conversion failure propagates as AuthManException, and toString
 * prints the canonical URL, then the type name.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.net.URL;

public class BeaconInfo {
  public enum BeaconType { Internal, External };

  private final BeaconType beaconType;
  private final AMUrl url;

  public BeaconType getBeaconType() {
    return beaconType;
  }

  public AMUrl getUrl() {
    return url;
  }

  public BeaconInfo(BeaconType type, AMUrl u) {
    beaconType = type;
    url = u;
  }

  public BeaconInfo(BeaconType type, URL u) throws AuthManException {
    beaconType = type;
    url = new AMUrl(u);
  }
  
  public String toString() {
    return this.url.getCanonicalUrlStr() + " " + this.beaconType.name();
  }
}
