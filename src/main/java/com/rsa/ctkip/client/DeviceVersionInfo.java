/*
 * Holds an XML fragment of Version, Manufacturer and FormFactor elements, which toString returns.
 * The manufacturer is fixed. Version and FormFactor come from the DeviceInfo OS version and
 * platform only when both are present; otherwise both elements stay empty.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.DeviceInfo;

/*package*/ class DeviceVersionInfo {
  /*package*/ final CtkipTokenImporter context;
  private String versionString;
  private DeviceInfo deviceInfo;

  public DeviceVersionInfo(final CtkipTokenImporter context, final DeviceInfo deviceInfo) {
    this.context = context;
    this.versionString = "<Version></Version><Manufacturer>Example Vendor Corp.</Manufacturer><FormFactor></FormFactor>";
    this.deviceInfo = deviceInfo;

    // without full device details, keep the default versionString built above
    if (deviceInfo != null && deviceInfo.getOsVersion() != null && this.deviceInfo.getPlatform() != null)
      this.versionString = "<Version>" + this.deviceInfo.getOsVersion() + "</Version><Manufacturer>Example Vendor Corp.</Manufacturer><FormFactor>" + this.deviceInfo.getPlatform() + "</FormFactor>";
  }

  @Override
  public String toString() {
    return this.versionString;
  }

}
