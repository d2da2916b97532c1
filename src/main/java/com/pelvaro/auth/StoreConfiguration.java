/*
 * Validates and holds one store's authentication settings. The constructor checks the store id,
 * defaults the debug name and copies the gateway and beacon arrays. It enforces that a preferred
 * gateway is given exactly when gateways are, that it matches one of them by logon point URL, and
 * that the route option is non-null and FixedViaGateway only with a preferred gateway. Any failed
 * rule throws BadArgumentException before the object exists; getters then return the stored
 * values.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.AuthUtils;

import java.util.Arrays;

/**
 * Store settings used for authentication: gateways, route option, beacons and URLs.
 */
public final class StoreConfiguration {
  public enum RouteOption
  {
    Roaming,
    FixedViaGateway,
    FixedDirect
  }


  public StoreConfiguration(
    String storeId, String debugName, GatewayInfo[] gateways, GatewayInfo preferredGateway, RouteOption routeOption, BeaconInfo[] beacons,
    AMUrl storeUrl, AMUrl webUrl)
    throws BadArgumentException 
  {
    // A null or empty id is rejected, while a missing debug name below is silently replaced by
    // "unknown".
    if(storeId == null || storeId.length() == 0)
    {
      throw AuthManException.badArgument("storeId is null or empty");
    }

    this.storeId = storeId;

    if(debugName == null || debugName.length() == 0)
    {
      debugName = "unknown";
    }

    this.debugName = debugName;

    // Gateways may be null.
    if(gateways == null)
    {
      this.gateways = new GatewayInfo[0];
    }
    else
    {
      // clone makes a shallow copy, so later writes to the caller's array do not reach this
      // configuration; the GatewayInfo elements themselves are shared.
      this.gateways = gateways.clone();
    }

    // Together with the next check, this means a preferred gateway is present exactly when at
    // least one gateway is; for example, two gateways with a null preferredGateway throw.
    if(preferredGateway != null && this.gateways.length == 0)
    {
      throw AuthManException.badArgument("preferredGateway is set but gateways are null / empty.");
    }

    if(preferredGateway == null && this.gateways.length > 0)
    {
      throw AuthManException.badArgument("preferredGateway is null but gateways are specified.");
    }

    this.preferredGateway = preferredGateway;

    if(this.preferredGateway != null)
    {
      boolean foundInGateways = false;

      for(GatewayInfo gateway : this.gateways)
      {
        // Matching uses the logon point's canonical URL string, so the preferred entry need not be
        // the same object or carry the same authentication type.
        if(this.preferredGateway.isSameLogonPoint(gateway))
        {
          foundInGateways = true;
          break;
        }
      }

      if(!foundInGateways)
      {
        throw AuthManException.badArgument("preferredGateway is not in the gateways specified.");
      }
    }

    // Assigned before the null check, but the exception aborts construction, so no instance with a
    // null route option is ever returned.
    this.routeOption = routeOption;
    if (this.routeOption == null)
    {
        throw AuthManException.badArgument("routeOption must not be null!");
    }

    if (this.routeOption == RouteOption.FixedViaGateway && this.preferredGateway == null)
    {
        throw AuthManException.badArgument("routeOption is FixedViaGateway but no preferred gateway is specified!");
    }

    if (beacons == null)
    {
      beacons = new BeaconInfo[0];
    }

    this.beacons = beacons.clone();
    this.storeUrl = storeUrl;
    this.webUrl = webUrl;
  }

  /**
   * Returns the stored clone itself rather than a fresh copy on each call.
   */
  public BeaconInfo[] getBeacons()
  {
    return this.beacons;
  }

  public String getDebugName()
  {
    return debugName;
  }

  public GatewayInfo[] getGateways()
  {
    return gateways;
  }

  public GatewayInfo getPreferredGateway()
  {
    return preferredGateway;
  }

  public RouteOption getRouteOption()
  {
    return routeOption;
  }

  public String getStoreId()
  {
    return storeId;
  }

    public AMUrl getStoreUrl() {
        return storeUrl;
    }

    public AMUrl getWebUrl() {
        return webUrl;
    }

  /**
   * getRouteOption().name() cannot meet null, because the constructor rejects a null route option;
   * Arrays.toString prints each element with its own toString.
   */
  public String toString() {
    String g = Arrays.toString(this.gateways);
    String b = Arrays.toString(this.beacons);
    return AuthUtils.formatMessage("StoreConfiguration: Id (%s) DebugName (%s) Gateways(%s) PreferredGW (%s) RouteOption (%s) Beacons (%s)",
                                 getStoreId(), getDebugName(),
                                 g, getPreferredGateway(),
                                 getRouteOption().name(), b);
  }

  private final String      storeId;
  private final String      debugName;
  private final GatewayInfo preferredGateway;
  private final RouteOption routeOption;
  private final GatewayInfo[] gateways;
  private final BeaconInfo[] beacons;
  private final AMUrl storeUrl;
  private final AMUrl webUrl;

}
