package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.Gateway;

import lombok.SneakyThrows;

/**
 * Route is a routing strategy for sending requests: either direct or via a gateway.
 */
public class Route {

  private final Gateway gateway;
  
  /**
   * Route `direct` bypasses gateways.
   */
  public static Route direct() {
    return new Route(null);
  }

  /**
   * Route `fromGatewayInfo` represents a route via the specified gateway.
   */
  public static Route fromGatewayInfo(GatewayInfo gatewayInfo)
  {
    AuthUtils.assertTrue(gatewayInfo != null, "GatewayRoute called with null gatewayInfo");
    // Gateway.create builds a new Gateway each time, so two routes from the same info do not share
    // one instance.
    return new Route(Gateway.create(gatewayInfo));
  }

  /**
   * Route `gateway` represents a route via the specified Gateway.
   */
  public static Route fromGateway(Gateway gateway)
  {
    AuthUtils.assertTrue(gateway != null, "GatewayRoute called with null gateway");
    return new Route(gateway);
  }

  /**
   * The Connectivity of the Route - this indicates whether or
   * not the Route is "direct" or via a gateway.
   */
  public enum Connectivity {
    DIRECT, GATEWAY
  }


  /**
   * Return an enum describing the Connectivity.
   * @return the connectivity of the route
   */
  public Connectivity getConnectivity()
  {
     // A null gateway is what marks the direct route; the public factories never pass null for a
     // gateway route.
     return gateway == null ? Connectivity.DIRECT : Connectivity.GATEWAY;
  }
  
  /** 
   * Return the Gateway instance associated with this Route. This method will throw
   * if getConnectivity() returns other than Connectivity.GATEWAY.
   */
  @SneakyThrows
  public Gateway getGateway()
  {
    if (gateway == null) {
      throw AuthManException.systemError("Route.getGateway called on direct route");
    }
    return gateway;
  }
  
  private Route(Gateway gateway)
  {
    this.gateway = gateway;
  }

  public String toString() {
    return this.gateway == null ? "DIRECT" : "VIA GATEWAY " + this.gateway.getUrl();
  }
}
