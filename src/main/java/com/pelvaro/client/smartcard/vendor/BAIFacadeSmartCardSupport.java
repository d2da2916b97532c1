/*
 * Reports a pcsc-lite bind without binding any service: initializeSmartCard starts a background
 * thread that sleeps 500 ms and then calls onPcscBound itself. Each PcscStatusCallback method
 * records whether the service is bound and opens m_bindLock. initializeSmartCard waits up to
 * BindTimeout milliseconds on that lock, then turns the flag into a result. Status-change
 * callbacks are accepted and ignored.
 */
package com.pelvaro.client.smartcard.vendor;

import android.app.Activity;
import android.os.ConditionVariable;
import android.util.Log;

import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.pelvaro.client.smartcard.ISmartCardVendor;

public class BAIFacadeSmartCardSupport implements ISmartCardVendor, PcscStatusCallback {

    private static final String TAG = "FacadeBAISmartCardSupport";

    private boolean m_baiPcscBound;

    /**
     * Milliseconds to wait for a bind callback; the started thread calls back after 500 ms, well
     * inside this limit.
     */
    private static final int BindTimeout = 2000;

    public BAIFacadeSmartCardSupport()
    {

    }

    private ConditionVariable m_bindLock = new ConditionVariable();

    @Override
    public void onPcscBound(JniPcscLite pcscLite) {
        // Called when the pcsc-lite service is started and available
        Log.d(TAG, "onPcscBound");

        m_baiPcscBound = true;

        m_bindLock.open();
    }

    @Override
    public void onPcscUnbound() {
        // Called when the pcsc-lite service is killed and no longer available
        Log.d(TAG, "onPcscUnbound");

        m_baiPcscBound = false;

        m_bindLock.open();
    }

    @Override
    public void onPcscRefused(JniPcscLite pcscLite, String reason, int status) {
        Log.d(TAG, "onPcscRefused: " + reason + " (" + status + ")");

        m_baiPcscBound = false;

        m_bindLock.open();
    }


    /**
     * activity and baiCardReaderAddress are not used.
     */
    @Override
    public ISmartCardVendor.SmartcardInitializationResult initializeSmartCard(Activity activity, String baiCardReaderAddress )
    {
        ISmartCardVendor.SmartcardInitializationResult smartcardInitializationResult = ISmartCardVendor.SmartcardInitializationResult.SC_InitializationFailed;

        // close() is not to be confused with unbindPcscService(). ConditionVariable is used for cross-thread synchronization
        m_bindLock.close();

        // The lock must be closed before the thread starts. Otherwise an open left by an earlier
        // call would let block return at once with a stale flag.
        startSmartCardSimulatorThread();

        // Wait for the bind callback or the timeout
        boolean bStatus = m_bindLock.block(BindTimeout);

        // block returns false only when 2000 ms pass with no callback, for example if the thread
        // is interrupted during its sleep and never calls onPcscBound.
        if ( bStatus )
        {
            if (m_baiPcscBound)
            {
                Log.d(TAG, "Successfully bound to smartcard");
                smartcardInitializationResult = ISmartCardVendor.SmartcardInitializationResult.SC_InitializeSuccess;
            }
            else
            {
                Log.d(TAG, "Failed to bind to smartcard");
                smartcardInitializationResult = ISmartCardVendor.SmartcardInitializationResult.SC_InitializationFailed;
            }
        }
        else
        {
            Log.d(TAG, "Failed to bind to smartcard due to timeout");
            smartcardInitializationResult = ISmartCardVendor.SmartcardInitializationResult.SC_InitializeFailedTimeout;
        }


        return smartcardInitializationResult;
    }

    /**
     * Does nothing, so callers registering here never receive status changes.
     */
    @Override
    public void registerSCStatusChangeCallback(ISmartCardVendor.SmartCardStatusChangeCallback callback) {

    }

    private void startSmartCardSimulatorThread()
    {
        // Implement runnable using Anonymous inner class
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d(TAG, "Starting simulator thread - sleeping for 500 ms");
                    Thread.sleep(500);
                    Log.d(TAG, "Calling onPcscBound from simulator thread");
                    // Passes null as the pcsc-lite handle; onPcscBound only sets the flag and
                    // opens the lock, so the handle is not used.
                    onPcscBound(null);
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

}
