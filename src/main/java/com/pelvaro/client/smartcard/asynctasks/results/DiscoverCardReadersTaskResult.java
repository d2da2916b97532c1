/*
 * Outcome of a reader scan: a status and the found devices.
 */
package com.pelvaro.client.smartcard.asynctasks.results;

import android.bluetooth.BluetoothDevice;

import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.util.List;

public class DiscoverCardReadersTaskResult
{
  /**
   * Stays at this error status unless the scan found at least one device.
   */
  public AsyncTaskStatus status = AsyncTaskStatus.StatusErrorSmartCardNoBaiCardFoundForPairing;
  public List<BluetoothDevice> devices = null;
}
