/*
 * Final-field bundle describing the context for which a requirements fulfiller is requested: the
 * store id, whether UI may be shown, the caller context and the canceller.
 */
package com.pelvaro.auth;

public class AuthRequirementsFulfillerParams
{
  private final String m_storeId;
  private final Object m_callerContext;
  private final boolean m_allowUI;
  private final OperationCanceller m_cancelState;

  /**
   * Note the argument order: allowUI comes second, before the caller context.
   */
  public AuthRequirementsFulfillerParams(String storeId, boolean allowUI, Object callerContext, OperationCanceller cancelState)
  {
    this.m_storeId = storeId;
    this.m_allowUI = allowUI;
    this.m_callerContext = callerContext;
    this.m_cancelState = cancelState;
  }

  public String getStoreId() {
    return this.m_storeId;
  }

  public boolean getAllowUI() {
    return this.m_allowUI;
  }

  public Object getCallerContext() {
    return this.m_callerContext;
  }

  public OperationCanceller getCancelState() {
    return this.m_cancelState;
  }
}
