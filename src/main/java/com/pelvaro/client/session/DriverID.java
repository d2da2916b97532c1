package com.pelvaro.client.session;

/**
 * Struct representing the name of a driver and whether it is required for the session to
 * work.
 */
final class DriverID
{
  final String driverName;
  final boolean essential;

  public DriverID(final String name, final boolean essential)
  {
    this.driverName = name;
    this.essential = essential;
  }
}
