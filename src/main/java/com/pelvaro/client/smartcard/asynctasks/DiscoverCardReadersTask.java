/*
 * Scans for Bluetooth devices on a background thread and keeps those whose names match supported
 * card readers. onPreExecute gives the UI sink a cancel action. doInBackground registers
 * mReceiver, starts discovery and waits up to SCAN_TIMEOUT while the receiver fills m_devices.
 * onPostExecute then picks the completion callback from the result status.
 */
package com.pelvaro.client.smartcard.asynctasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.smartcard.asynctasks.params.DiscoverCardReadersTaskParam;
import com.pelvaro.client.smartcard.asynctasks.results.DiscoverCardReadersTaskResult;

import java.util.ArrayList;
import java.util.List;

public class DiscoverCardReadersTask extends IAsyncTask.DefaultDelegate<DiscoverCardReadersTaskParam, Void, DiscoverCardReadersTaskResult>
{
  public interface DiscoverCardReadersTaskCallback
  {
    void onCardReadersDiscovered(DiscoverCardReadersTaskResult result);
    void onNoCardReadersDiscovered(DiscoverCardReadersTaskResult result);
    void onDiscoverCardReaderTaskCancelled();
  }

  /**
   * Filled by mReceiver and handed out as result.devices, so the result holds this same list.
   */
  private final List<BluetoothDevice> m_devices = new ArrayList<BluetoothDevice>();

  private static final int SCAN_TIMEOUT = 15000;
  /**
   * close() resets it before block(), so the background thread waits the full SCAN_TIMEOUT of
   * 15000 ms, 15 seconds, unless it is opened first.
   */
  private ConditionVariable m_bindLock = new ConditionVariable();
  private AsyncTaskEventSinks.UIEventSink m_uiCallback;
  private DiscoverCardReadersTaskCallback m_completionCallback;
  private static final String TAG = "DiscoverCardReadersTask";
  private BluetoothAdapter m_btAdapter;

  public DiscoverCardReadersTask(AsyncTaskEventSinks.UIEventSink uiCallback, DiscoverCardReadersTaskCallback completionCallback)
  {
    m_uiCallback = uiCallback;
    m_completionCallback = completionCallback;
  }

  @Override
  public void onPreExecute(final IAsyncTask<DiscoverCardReadersTaskParam, Void, DiscoverCardReadersTaskResult> task)
  {
    if (m_uiCallback != null)
    {
      Log.d(TAG, "onPreExecute");
      // When the UI sink cancels, the task is cancelled, discovery is stopped and the completion
      // callback is told of the cancellation.
      m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
      {
        public void onCancelled()
        {
          task.cancel(true);
          m_btAdapter.cancelDiscovery();
          m_completionCallback.onDiscoverCardReaderTaskCancelled();
        }
      }, true);
    }
  }

  @Override
  public DiscoverCardReadersTaskResult doInBackground(IAsyncTask<DiscoverCardReadersTaskParam, Void, DiscoverCardReadersTaskResult> task, DiscoverCardReadersTaskParam... params)
  {
    DiscoverCardReadersTaskResult result = new DiscoverCardReadersTaskResult();
    DiscoverCardReadersTaskParam param = params[0];

    //discover cards
    m_btAdapter  = BluetoothAdapter.getDefaultAdapter();
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // Registered before discovery starts so that no ACTION_FOUND broadcast is missed.
    param.context.registerReceiver(mReceiver, filter);
    if (m_btAdapter.startDiscovery() == false)
    {
      // If discovery fails to start, the result keeps its default error status and null devices,
      // so onPostExecute reports no readers.
      return result;
    }
    m_bindLock.close();
    m_bindLock.block(SCAN_TIMEOUT);
    // Stops the scan however the wait ended.
    m_btAdapter.cancelDiscovery();

    result.devices = m_devices;
    // Two matches give size 2 and StatusSuccess; zero matches keep the default error status.
    if (m_devices.size() > 0)
    {
      result.status = AsyncTaskStatus.StatusSuccess;
    }

    return result;
  }

  @Override
  public void onPostExecute(IAsyncTask<DiscoverCardReadersTaskParam, Void, DiscoverCardReadersTaskResult> task, DiscoverCardReadersTaskResult result)
  {
    if (result.status == AsyncTaskStatus.StatusSuccess)
    {
      m_completionCallback.onCardReadersDiscovered(result);
    }
    else
    {
      m_completionCallback.onNoCardReadersDiscovered(result);
    }
  }

  private final BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

    // When discovery finds a device
    if (BluetoothDevice.ACTION_FOUND.equals(action))
    {
      // Get the BluetoothDevice object from the Intent
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      String friendlyName = device.getName();
      // Devices without a known name are skipped, since the name is the only filter.
      if (friendlyName != null)
      {
        // Keeps a device only when its name equals the first string or starts with the second.
        if (friendlyName.equals("bai2ndGen") || friendlyName.startsWith("galriNex Reader"))
        {
          m_devices.add(device);
        }
      }
    }
    }};
}
