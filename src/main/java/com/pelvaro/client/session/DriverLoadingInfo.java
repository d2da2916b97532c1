/*
 * Pairs a driver name with a flag; both are final and set only by the constructor.
 */
package com.pelvaro.client.session;

class DriverLoadingInfo
{
  final String m_driverName;
  final boolean m_hasCanLoad;

  public DriverLoadingInfo(String driverName, boolean hasCanLoad)
  {
    m_driverName = driverName;
    m_hasCanLoad = hasCanLoad;
  }

}
