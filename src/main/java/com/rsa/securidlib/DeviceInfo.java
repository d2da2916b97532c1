package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

/**
 *     This is an interface that clients implement in order to provide information to the RSA token library 
 *     about the device on which the library is running.
 */
public interface DeviceInfo
{
   /**
    * Returns the OS specified platform/architecture of the device
    */
   public String getPlatform();

   /**
    * Returns the OS Version used by the device
    */
   public String getOsVersion();
   /**
    * Gets the device ID.
    *
    * @return the device ID
    *
    * @exception DeviceIDInaccessibleException if the device ID cannot be obtained
    */
   public String getDeviceId() throws DeviceIDInaccessibleException;
   /**
    * Gets the device model.
    * @return the device model
    */
   public String getDeviceModel();
   /**
    * Gets the HashMap of properties of the device.
    * @return the HashMap of properties of the device
    */
   public HashMap getProperties();
}
