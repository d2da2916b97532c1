/*
 * Brings up a Bluetooth smartcard reader through a pcsc-lite service and, on success, hands the
 * native function table to the SSL layer. initializeSmartCard binds the BtReader, waits on
 * m_bindLock for a Bluetooth status callback, then binds the pcsc-lite service, connects to the
 * reader at the given address and maps the outcome to a SmartcardInitializationResult. Callbacks
 * share state with it only through bindingStage and m_bindLock: bind, unbind and refusal callbacks
 * set a stage and open the lock, while connect callbacks only set a stage. Reader disconnects go
 * to a registered status callback.
 */
package com.pelvaro.client.smartcard.vendor;

import android.app.Activity;
import android.os.ConditionVariable;
import android.util.Log;

import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.middleware.JniMiddleware;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.pelvaro.client.io.net.ip.SSLLibraryException;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.smartcard.ndk.BaiNative;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;

public class BAISmartCardSupport implements ISmartCardVendor, PcscStatusCallback, BtStatusCallback {

    private static final String TAG = "BAISmartCardSupport";
    /**
     * Last stage set by a callback, one of the STAGE_ values; volatile because callbacks write it
     * while initializeSmartCard, blocked on another thread, reads it.
     */
    private volatile int bindingStage;
    protected BtReader reader = null;
    private static final int BindTimeoutMilliSecs = 30000;
    private final static int STAGE_BT_READER_FAILED_TO_CONNECT = -1;
    private final static int STAGE_BT_READER_CONNECTED = 0;
    private final static int STAGE_BT_ESTABLISHING = 1;
    private final static int STAGE_BT_READY = 2;
    private final static int STAGE_BT_STATUS_UNBOUND = -3;
    private final static int STAGE_PCSC_UNBOUND = -2;
    private final static int STAGE_BT_IN_USE_BY_ANOTHER_APP = -4;
    private final static int STAGE_BT_NOT_FOUND = -5;

    private ConditionVariable m_bindLock = new ConditionVariable();

    private ISmartCardVendor.SmartCardStatusChangeCallback m_statusChangeCallback = null;

    public BAISmartCardSupport()
    {

    }

    @Override
    public SmartcardInitializationResult initializeSmartCard( Activity activity, String baiCardReaderAddress ) throws SSLLibraryException
    {
        SmartcardInitializationResult smartcardInitializationResult = SmartcardInitializationResult.SC_InitializationFailed;
        Log.w(TAG, "initializeSmartCard");
        // Closing first makes the later block wait for a callback from this attempt rather than
        // return on an open left by an earlier call.
        m_bindLock.close();

        reader = new BtReader( activity );
        reader.register( this, activity);

        if (!reader.bindBtReader()) {
            reader.unbindBtReader();
            smartcardInitializationResult = SmartcardInitializationResult.SC_PCSCServiceNotFound;
            return smartcardInitializationResult;
        }
        else
        {
            // Starting stage before the wait; onBtStatusBound may replace it, and an unmapped
            // reader state leaves it as it is.
            bindingStage = STAGE_BT_READER_FAILED_TO_CONNECT;

            // Now wait for a BT result callback ...
            boolean BindBeforeTimeOut = m_bindLock.block(BindTimeoutMilliSecs);

                // Any callback that opens the lock ends the wait, including unbound and refused
                // ones; the stage checks below tell these apart.
                if(BindBeforeTimeOut){
                    JniPcscLite baiPcsc = new JniPcscLite(activity);
                    FipsOpenSSL openSsl = new FipsOpenSSL(activity);
                    JniMiddleware baiMw = new JniMiddleware(openSsl);
                    BaiNative baiNative = new BaiNative(baiMw);
                    baiPcsc.register(this, activity);

                // And carry on if BT has come good ...
                if (!baiPcsc.bindPcscService()) {
                    // We failed to bind the PCSC service
                    reader.unbindBtReader();
                    baiPcsc.unbindPcscService();
                    smartcardInitializationResult = SmartcardInitializationResult.SC_PCSCServiceNotFound;
                } else {
                    // bindingStage is read as it stands after bindPcscService. STAGE_BT_NOT_FOUND,
                    // STAGE_BT_ESTABLISHING, STAGE_BT_READY and the starting stage all fall
                    // through to connect().
                    try {
                        // PCSC service is bound; connect to the reader unless binding has failed

                        if(bindingStage == STAGE_BT_STATUS_UNBOUND || bindingStage == STAGE_PCSC_UNBOUND) {
                            smartcardInitializationResult = SmartcardInitializationResult.SC_InitializationFailed;
                        }
                        else if(bindingStage == STAGE_BT_IN_USE_BY_ANOTHER_APP){
                            smartcardInitializationResult = SmartcardInitializationResult.SC_InitializeFailedInUseByOtherApp;

                        }else{

                        // A nonzero result is not final on its own, since
                        // onBluetoothReaderConnected may already have set
                        // STAGE_BT_READER_CONNECTED.
                        int res = reader.connect(baiCardReaderAddress);
                        Log.w(TAG,"[===> hey, reader.connect() returned " + res);

                        System.loadLibrary("fullsslsdk");

                        if (res == 0) {
                            CitrixSSLSocketFactory.setupSSLSDK(baiNative.getBaiFunctionTable());
                            smartcardInitializationResult = SmartcardInitializationResult.SC_InitializeSuccess;
                        } else {
                            // Seems we didn't connect ... !
                            if (bindingStage == STAGE_BT_READER_CONNECTED) {
                                // A nonzero connect() result still counts as success when the
                                // connected callback has set the stage, but the SSL layer is then
                                // given 0 instead of the function table.
                                smartcardInitializationResult = SmartcardInitializationResult.SC_InitializeSuccess;

                            } else {
                                // Failure undoes the attempt in reverse order: the pending connect
                                // is cancelled, then the pcsc-lite and reader bindings are
                                // released.
                                reader.cancelConnect();
                                baiPcsc.unbindPcscService();
                                reader.unbindBtReader();
                                smartcardInitializationResult = SmartcardInitializationResult.SC_InitializeFailedCouldNotConnect;

                            }
                            CitrixSSLSocketFactory.setupSSLSDK(0);
                        }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any Exception from connect, the stage checks or the SSL setup becomes
                        // SC_InitializationFailed.
                        smartcardInitializationResult = SmartcardInitializationResult.SC_InitializationFailed;
                    }
                }
            }else{
                // On timeout only the reader binding is released, since the pcsc-lite objects have
                // not been created yet.
                reader.unbindBtReader();
                smartcardInitializationResult = SmartcardInitializationResult.SC_InitializeFailedTimeout;
            }
        }
        return smartcardInitializationResult;
    }

    @Override
    public void registerSCStatusChangeCallback(SmartCardStatusChangeCallback callback) {
        m_statusChangeCallback = callback;
    }

    @Override
    public void onBtStatusBound(BtReader bt) {
        // Status for any reader other than the one made in initializeSmartCard is ignored and does
        // not open the lock.
        if(!bt.equals(reader)) {
            Log.w(TAG,"onBtStatusBound received but not our reader! Returning.");
            return;
        }
        // States 0 and 8 map to STAGE_BT_NOT_FOUND, 1 to 3 map to STAGE_BT_ESTABLISHING, 6 maps to
        // STAGE_BT_READY and 14 maps to STAGE_BT_IN_USE_BY_ANOTHER_APP. Any other state keeps the
        // current stage, but the lock is opened in every case.
        int state = bt.connectionState();
        Log.w(TAG,String.format("onBtStatusBound state found to be %d", state));

        // Map the reader's connection state to a binding stage
        switch(state) {
            case 0:
            case 8:
                bindingStage = STAGE_BT_NOT_FOUND;
                break;
            case 1:
            case 2:
            case 3:
                bindingStage = STAGE_BT_ESTABLISHING;
                break;
            case 6:
                bindingStage = STAGE_BT_READY;
                break;
            case 14:
                bindingStage = STAGE_BT_IN_USE_BY_ANOTHER_APP;
                break;
            default:
                break;
        }

        m_bindLock.open();

    }

    @Override
    public void onBtStatusUnbound() {
        Log.w(TAG,"onBtStatusUnbound received");
        bindingStage = STAGE_BT_STATUS_UNBOUND;
        m_bindLock.open();
    }

    /**
     * Neither changes the stage nor opens the lock, so the Bluetooth stage stays in force for the
     * checks after bindPcscService.
     */
    @Override
    public void onPcscBound(JniPcscLite pcscLite) {
        // Called when the pcsc-lite service is started and available
        Log.w(TAG,"onPcscBound");
    }

    @Override
    public void onPcscUnbound() {
        // Called when the pcsc-lite service is killed and no longer available
        Log.w(TAG,"onPcscUnbound");
        bindingStage = STAGE_PCSC_UNBOUND;
        m_bindLock.open();
    }

    @Override
    public void onPcscRefused(JniPcscLite pcscLite, String reason, int code) {
        Log.w(TAG,"onPcscRefused: " + reason + " (" + code + ")");
        // A refusal is handled like the service going away, so initializeSmartCard reports
        // SC_InitializationFailed if this arrives before its stage check.
        bindingStage = STAGE_PCSC_UNBOUND;
        m_bindLock.open();
    }

    @Override
    public void onBluetoothReaderConnected(String address) {
        // The connect() call has been returned from here
        Log.w(TAG, "onBluetoothReaderConnected");
        // Does not open the lock; it only lets a nonzero connect() result still count as success.
        bindingStage = STAGE_BT_READER_CONNECTED;
    }

    @Override
    public void onBluetoothReaderConnectionProgressTo(String address, int progress) {
        Log.w(TAG,"onBluetoothReaderConnectionProgress");
        // The number of iterations that the stack will try to carry out on connection attempt
    }

    @Override
    public void onBluetoothReaderFailedToConnectTo(String address, int reason) {
        // The connect() call has been cancelled, stopped or failed from here
        Log.w(TAG,"onBluetoothReaderFailedToConnect");
        // Going back to the starting stage makes a nonzero connect() result count as a failure.
        bindingStage = STAGE_BT_READER_FAILED_TO_CONNECT;
    }

    @Override
    public void onBluetoothReaderDisconnected(String address) {
        Log.w(TAG,"onBluetoothReaderDisconnected");

        // Disconnects are dropped when no status callback has been registered.
        if (m_statusChangeCallback != null) {
            m_statusChangeCallback.onDisconnected();
        }
    }
}
