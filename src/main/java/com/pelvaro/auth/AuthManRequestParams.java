/*
 * Mutable bag of options for one AuthMan request: store, caller context, forced route, target
 * gateway, logon and UI permissions, a gateway-to-store single sign-on flag, a canceller and a
 * priority. copy gives a separate object that can be changed without touching the original.
 */
package com.pelvaro.auth;

public class AuthManRequestParams
  implements Cloneable
{
  private String m_storeId;
  private Object m_callerContext;
  private Route m_forcedRoute;
  private GatewayInfo m_gatewayForOnGatewayRequest;
  /**
   * Defaults are logon and UI allowed, the always-allow flag off and priority Normal; the other
   * fields start null.
   */
  private boolean m_allowLogon = true;
  private boolean m_allowUI = true;
  private boolean m_allwaysAllowGatewayToStoreSSOn = false;
  private OperationCanceller m_cancelContext;
  private PriorityLevel m_PriorityLevel = PriorityLevel.Normal;
  
  /**
   * The copy is shallow, as Object.clone is: the caller context, route, gateway and canceller
   * objects are shared with the original, while the booleans are copied.
   */
  public AuthManRequestParams copy()
  {
    return (AuthManRequestParams)clone();
  }

  public String getStoreId()
  {
    return this.m_storeId;
  }

  public void setStoreId(String storeId)
  {
    this.m_storeId = storeId;
  }

  public Object getCallerContext()
  {
    return this.m_callerContext;
  }

  public void setCallerContext(Object m_callerContext)
  {
    this.m_callerContext = m_callerContext;
  }

  public void setForcedRoute(Route val)
  {
    this.m_forcedRoute = val;
  }

  public Route getForcedRoute()
  {
    return this.m_forcedRoute;
  }

  public void setGatewayForOnGatewayResourceRequest(GatewayInfo val)
  {
    this.m_gatewayForOnGatewayRequest = val;
  }

  public GatewayInfo getGatewayForOnGatewayResourceRequest()
  {
    return this.m_gatewayForOnGatewayRequest;
  }

  public boolean allowLogon() {
    return this.m_allowLogon; }

  public void setAllowLogon(boolean allowLogon) {
    this.m_allowLogon = allowLogon;
  }

  public void setAllowUI(boolean allow) {
    this.m_allowUI = allow;
  }

  public boolean allowUI() {
    return this.m_allowUI;
  }

  public void setAlwaysAllowGatewayToStoreSSOn(boolean val) {
    this.m_allwaysAllowGatewayToStoreSSOn = val;
  }

  public boolean getAlwaysAllowGatewayToStoreSSOn() {
    return this.m_allwaysAllowGatewayToStoreSSOn;
  }

  public void setOperationCanceller(OperationCanceller state) {
    this.m_cancelContext = state;
  }

  public void setPriorityLevel(PriorityLevel level) {
    this.m_PriorityLevel = level;
  }

  public PriorityLevel getPriorityLevel() {
    return this.m_PriorityLevel;
  }

  public OperationCanceller getOperationCanceller() {
    return this.m_cancelContext;
  }

  /**
   * The class implements Cloneable, so super.clone does not throw here. The catch only falls
   * through to the RuntimeException, so the method either returns or throws.
   */
  public Object clone()
  {
    try
    {
      return super.clone(); } catch (CloneNotSupportedException ex) {
    }
    throw new RuntimeException("AuthManRequestParams clone failed");
  }
}
