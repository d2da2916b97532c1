/*
 * Pairs a smart-card reader in three chained steps. A DelegatingAsyncTask discovers card readers,
 * RunSmartCardReaderPicker lets the user choose one, and SmartCardReaderConnectThread opens a test
 * connection to the chosen device. Every outcome ends in one call on the handler's callback:
 * onCardReaderPaired, or onNoCardReaderPaired with a status. That status comes from the discovery
 * result, from a user cancel, or from the connect attempt. The context, UI sink and callback are
 * fixed at construction, and each startPairing call builds a fresh task and listeners.
 */
package com.pelvaro.client.smartcard;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.smartcard.asynctasks.DiscoverCardReadersTask;
import com.pelvaro.client.smartcard.asynctasks.params.DiscoverCardReadersTaskParam;
import com.pelvaro.client.smartcard.asynctasks.results.DiscoverCardReadersTaskResult;
import com.pelvaro.client.smartcard.ui.RunSmartCardReaderPicker;

public class SmartCardReaderPairingHandler {
    public interface SmartCardReaderPairingHandlerCallback{
        public void onNoCardReaderPaired(AsyncTaskStatus status);
        public void onCardReaderPaired();
    }
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private SmartCardReaderPairingHandlerCallback m_callback;
    private Context m_context;

    public SmartCardReaderPairingHandler(Context context, AsyncTaskEventSinks.UIEventSink uiCallback,
                                         SmartCardReaderPairingHandlerCallback callback) {

        m_context = context;
        m_uiCallback = uiCallback;
        m_callback = callback;
    }
    
    /**
     * Returns as soon as the discovery task is executed; the outcome arrives later through the
     * callbacks.
     */
    public void startPairing() {

        // First, discover BT devices
        final DiscoverCardReadersTask discoverBTDevicesTask = new DiscoverCardReadersTask(m_uiCallback,
                        new DiscoverCardReadersTask.DiscoverCardReadersTaskCallback() {
           @Override
           public void onNoCardReadersDiscovered(DiscoverCardReadersTaskResult result) {
               // The discovery result's own status is passed through unchanged, so the caller sees
               // why no reader was found.
               m_callback.onNoCardReaderPaired(result.status);
           }

            @Override
            public void onDiscoverCardReaderTaskCancelled() {
                // A cancelled discovery is reported with the same StatusUserCancelled status as a
                // dismissed picker, so the caller cannot tell the two apart.
                m_callback.onNoCardReaderPaired(AsyncTaskStatus.StatusUserCancelled);
            }

           @Override
           public void onCardReadersDiscovered(final DiscoverCardReadersTaskResult result) {
               // on discovery of BT devices, run the smart card picker
               RunSmartCardReaderPicker readerPicker =
                       new RunSmartCardReaderPicker(m_context, result.devices,
                    new RunSmartCardReaderPicker.SmartCardReaderPickerCallback() {
                        @Override
                        public void onSmartCardReaderSelected(int position) {

                            // When user select a smartcard, attempt to communicate
                            // with it, if success and we get no exception the smartcard
                            // is paired
                            BluetoothDevice device = result.devices.get(position);

                            SmartCardReaderConnectThread connectThread =
                                    new SmartCardReaderConnectThread(device,
                                            new SmartCardReaderConnectThread.SmartCardReaderConnectThreadCallback() {
                                        @Override
                                        public void onSmartCartReaderNotPaired(AsyncTaskStatus status) {
                                            m_callback.onNoCardReaderPaired(status);
                                        }

                                        @Override
                                        public void onSmartCardReaderPaired() {
                                            m_callback.onCardReaderPaired();
                                        }
                                    });
                            // run directly on the calling thread
                            connectThread.run();
                        }

                        @Override
                        public void onNoSmartCardReaderSelected() {
                            m_callback.onNoCardReaderPaired(AsyncTaskStatus.StatusUserCancelled);
                        }

                    });

               readerPicker.run();
           }
        });

        // create the delegating task
        DiscoverCardReadersTaskParam discoverCardReadersTaskParam = new DiscoverCardReadersTaskParam();
        // The task gets its context through this parameter object, passed as a one-element array
        // to execute.
        discoverCardReadersTaskParam.context = m_context;
        DelegatingAsyncTask.create(discoverBTDevicesTask, IAsyncTask.Impl.getTaskLogger(
                "DiscoverCardReaders.")).execute(new DiscoverCardReadersTaskParam[]{discoverCardReadersTaskParam});
    }
}
