/*
 * Watches PC/SC smart-card readers through a client service and reports reader attach and detach
 * to a two-method listener. The constructor binds the service. onPcscBound then lists the reader
 * names into mRgReaderStates. Each attach or detach notification records that reader's state in a
 * Bundle, and once every listed reader has reported, the card-presence state is read for all of
 * them. checkSmartCard reads the same array but first waits on a ConditionVariable. Bind and
 * notification callbacks close that gate while reader state is being built, and every notification
 * exit, bind failure, refusal, unsupported interface and unbind opens it. So a caller waits until
 * reader state is settled or ten seconds pass.
 */
package com.pelvaro.client.Receiver.usecases.smartcard;

import android.app.Activity;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;

import java.util.ArrayList;

public class SmartCardDetector implements PcscStatusCallback, PcscReaderCallback {

    private static final String TAG = "SmartCardDetector";
    /**
     * Key under which each reader's Bundle stores the InterfaceDescription passed to its attach or
     * detach notification.
     */
    public static final String INTERFACE_DESCRIPTION = "com.galrinex.android.pcsc.type.InterfaceDescription";
    /**
     * Timeout in milliseconds for the second SCardGetStatusChange call, which waits for changes
     * after the current state has been read.
     */
    public static final int GET_STATUS_CHANGE_MIN_TIMEOUT = 1000;
    /**
     * Longest time checkSmartCard waits for the gate to open before reporting no card.
     */
    private static final int mBindTimeoutMilliSecs = 10000;
    private PcscLite mPcsc = null;
    /**
     * One entry per listed reader; null until onPcscBound lists readers, and an empty array when
     * the service reports none.
     */
    SCARD_READERSTATE[] mRgReaderStates;
    InterfaceDescription mSelection = null;
    private Activity mCurrentActivity = null;
    /**
     * Opened means reader state is ready to read; closed means a bind or notification is still
     * building it.
     */
    ConditionVariable mBindLock = new ConditionVariable();
    private PcscReaderCallback pcscReaderCallback;
    private PcscStatusCallback pcscStatusCallback;
    private isSmartCardDetected mCallBack;
    private boolean mSmartCardConnected = false;


    /**
     * With a null activity nothing is created or bound, so mPcsc stays null and unRegisterReceiver
     * does nothing.
     */
    public SmartCardDetector(isSmartCardDetected isSmartCardDetectedCallback, Activity activity) {
        mCallBack = isSmartCardDetectedCallback;
        pcscStatusCallback = this;
        pcscReaderCallback = this;
        Log.d(TAG, "initializePCSC: ");
        mCurrentActivity = activity;
        if(mCurrentActivity != null) {
            if (mPcsc == null) {
                mPcsc = new PcscLite(mCurrentActivity);
            }

            mPcsc.register(pcscStatusCallback, mCurrentActivity);
            mPcsc.register(pcscReaderCallback, mCurrentActivity);

            mBindLock.open();

            if (!mPcsc.bindPcscService()) {
                mCallBack.smartcardReaderDetached();
            }

            // The gate is closed once binding has been requested, so checkSmartCard blocks until a
            // later callback opens it. If the bind call returns false, the listener has already
            // been told the reader is detached.
            mBindLock.close();
        }
    }

    /**
     * Undoes the constructor's bind and both registrations; when no service object was created,
     * the method returns at once.
     */
    public void unRegisterReceiver() {
        if(mPcsc != null) {
            mPcsc.unbindPcscService();
            mPcsc.unregister(pcscStatusCallback);
            mPcsc.unregister(pcscReaderCallback);
        }
    }

    @Override
    public void readerAttached(InterfaceDescription interfaceDescription, VendorDescription vendorDescription) {
        // Closes the gate while this notification runs; readerAttachStateNotification opens it
        // again on each of its return paths.
        mBindLock.close();
        Log.d(TAG, "readerAttached: ");
        mCallBack.smartcardReaderAttached();
        readerAttachStateNotification(interfaceDescription, true);

    }

    @Override
    public void readerDetached(InterfaceDescription interfaceDescription) {
        mBindLock.close();
        Log.d(TAG, "readerDetached: ");
        mCallBack.smartcardReaderDetached();
        readerAttachStateNotification(interfaceDescription, false);
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
        Log.d(TAG, "remoteServiceDoesNotSupportThisInterface: Called");
        mBindLock.open();
        mCallBack.smartcardReaderDetached();

    }

    @Override
    public void onPcscBound(JniPcscLite pcscLite) {
        // The gate stays closed on the success path, so waiters stay blocked until a reader
        // notification opens it or the timeout ends.
        mBindLock.close();
        Log.d(TAG, "onPcscBound: ");
        int retVal;
        LPDWORD hContext = new LPDWORD();

        // 2 = system scope
        retVal = mPcsc.SCardEstablishContext(2, hContext);

        if (retVal != 0) {
             mBindLock.open();
            Log.i(TAG, "onPcscBound::mPcsc.SCardEstablishContext failed with error:" + retVal);
            Log.i(TAG, "onPcscBound::Not Successful...");
            return;
        }

        int hSCContext = hContext.dwValue;

        BYTE_ARRAY mszMultiString = new BYTE_ARRAY();


        // Fills mszMultiString with reader names, each ending in a zero byte, and the whole list
        // ends with one extra zero byte.
        retVal = mPcsc.SCardListReaders(hSCContext, mszMultiString, null);

        if(retVal != 0) {
            // 0x8010002E: no readers available
            if (retVal == -2146435026) {
                Log.w(TAG, "onPcscBound::No readers available");

                // With an empty array, checkSmartCard finds nothing, and a later notification sees
                // zero readers, so it goes straight to reading status.
                mRgReaderStates = new SCARD_READERSTATE[0];
            }
            else {
                Log.w(TAG, String.format("onPcscBound::SCardListReaders returned 0x%08x", retVal));
            }

            mBindLock.open();

            // The context is released on this failure path too, because it was established above.
            mPcsc.SCardReleaseContext(hSCContext);

            Log.i(TAG, "onPcscBound::Done Not-Successful...");
            return;
        }

        ArrayList<Integer> offsets = new ArrayList<Integer>();

        // The last byte is the list's closing zero and is skipped. For example, bytes A,0,B,C,0,0
        // give offsets 1 and 4, which yield the names "A" (from offset 0) and "BC" (from offset
        // 2).
        for(int i = 0;i < mszMultiString.bytes.length - 1; ++i) {
            if (mszMultiString.bytes[i] == 0)
                offsets.add(i);
        }

        int numReaders = offsets.size();

        // allocate one structure per reader
        mRgReaderStates = new SCARD_READERSTATE[numReaders];

        int i = 0, offset = 0;
        for(i = 0; i < numReaders; ++i) {
            mRgReaderStates[i] = new SCARD_READERSTATE();
            // A current state of 0 makes the first status call report each reader's real state.
            mRgReaderStates[i].dwCurrentState =  0;

            int len = offsets.get(i) - offset;
            mRgReaderStates[i].szReader = new String(mszMultiString.bytes, offset, len);

            offset += len + 1;
        }

        // Only reader names are known here; their card state is first read in
        // readerAttachStateNotification.
        mPcsc.SCardReleaseContext(hSCContext);



        Log.i(TAG, "onPcscBound::Done Successful...");
    }


    @Override
    public void onPcscUnbound() {
        Log.d(TAG, "onPcscUnbound: ");
        // Losing the service opens the gate and reports the reader as detached.
        mBindLock.open();
        mCallBack.smartcardReaderDetached();
        
    }

    @Override
    public void onPcscRefused(JniPcscLite pcscLite, String reason, int code) {
        Log.d(TAG, "onPcscRefused: Called");
        mBindLock.open();
        mCallBack.smartcardReaderDetached();
    }

    /**
     * Waits for the reader state to be known and checks whether a card is present
     * in an attached, non-embedded reader.
     *
     * @return true if such a smart card was found
     */

    public boolean checkSmartCard()
    {
        // The result is reset on each call, so it shows only the state seen during this call.
        mSmartCardConnected = false;

        if( ! mBindLock.block(mBindTimeoutMilliSecs)) {
            // timed out; report no smart card
        }else if(mRgReaderStates != null && mRgReaderStates.length > 0) {

               for(SCARD_READERSTATE rs : mRgReaderStates) {
                   // 0x20 = card present
                   if((rs.dwEventState & 0x20) != 0
                           && rs.pvUserData!= null) {


                       // A reader counts only if its last notification said attached and its
                       // description is not embedded; one such reader with a card present makes
                       // the result true.
                       boolean isAttached = ((Bundle)rs.pvUserData).getBoolean("attached");
                       InterfaceDescription item = (InterfaceDescription)((Bundle)rs.pvUserData).getParcelable(INTERFACE_DESCRIPTION);
                       if(isAttached && !item.isEmbedded){
                           mSmartCardConnected = true;
                       }
                   }
               }
        }

        return mSmartCardConnected;
    }

    /**
     *  This function either retrieves or requests the readers current status which includes
     *  its PRESENT attribute which indicates true/false if the card is in the reader
     *
     * @param item a reader that either the system or the user recently attached
     * @param isAttached reflects whether the device is recently attached (true) or detached
     */

    public void readerAttachStateNotification(InterfaceDescription item, boolean isAttached)
    {
        // Verify reader states are available
        if(mRgReaderStates == null) {
            // No reader list exists yet, so there is nothing to match; the gate is opened so
            // waiters are not held.
            mBindLock.open();
            return;
        }

        // Tabulate the numbers of readers that have been checked
        int readersChecked = 0;

        // Be sure dwCurrentState is 0 for the call to SCardGetStatusChange() later

        for(SCARD_READERSTATE rs : mRgReaderStates) {
            rs.dwCurrentState = 0;
            // Readers are matched by friendly name, and each notification replaces that reader's
            // Bundle with the newest attach flag and description.
            if(rs.szReader.equals(item.friendlyName)) {
                rs.pvUserData = new Bundle();
              ((Bundle)rs.pvUserData).putBoolean("attached", isAttached);
                ((Bundle)rs.pvUserData).putParcelable(INTERFACE_DESCRIPTION, item);
            }

            // Counts readers that have sent any report, attached or detached, since each listed
            // reader must report before status is read.
            if(rs.pvUserData != null) {
                ++readersChecked;
                boolean b = ((Bundle)rs.pvUserData).getBoolean("attached");
                if(b) {
                    InterfaceDescription i = (InterfaceDescription)((Bundle)rs.pvUserData).getParcelable(INTERFACE_DESCRIPTION);
                }
            }
        }

        Log.i(TAG, String.format("readerAttachStateNotification::%d of %d readers have reported their status", readersChecked, mRgReaderStates.length));


        // Can't process yet so return, we'll be called back when other readers report
        if(readersChecked < mRgReaderStates.length) {
            mBindLock.open();
            return;
        }

        int retVal;
        LPDWORD hContext = new LPDWORD();

        // 2 = system scope
        retVal = mPcsc.SCardEstablishContext(2, hContext);

        if (retVal == 0)
        {
            int hSCContext = hContext.dwValue;

            // Read the current state of all readers (-1 = infinite timeout)
            retVal = mPcsc.SCardGetStatusChange(hSCContext, -1, mRgReaderStates);


            // Take the read state as the known state, then check again for changes within 1 second
            for(SCARD_READERSTATE rs : mRgReaderStates) {
                rs.dwCurrentState = rs.dwEventState;
            }
            retVal = mPcsc.SCardGetStatusChange(hSCContext, GET_STATUS_CHANGE_MIN_TIMEOUT, mRgReaderStates);

            // Status is checked only when the second call succeeds; on failure, the event states
            // are left as the first call set them.
            if(retVal == 0) {
                for (SCARD_READERSTATE rs : mRgReaderStates) {
                    Log.i(TAG, String.format("%s STATE = 0x%08x", rs.szReader, rs.dwEventState));

                    // 0x20 = card present
                    if ((rs.dwEventState & 0x20) != 0) {
                        if (rs.pvUserData != null) {
                            InterfaceDescription i = (InterfaceDescription) ((Bundle) rs.pvUserData).getParcelable(INTERFACE_DESCRIPTION);

                        }
                    } else if((rs.dwEventState & 0x10) == 0) {
                        // Neither present nor empty: mark as empty (0x10)
                        rs.dwEventState = 16;
                    }
                }
            }
            else {
                Log.e(TAG, String.format("onPcscBound SCardGetStatusChange failed with 0x%08x", retVal));
            }

            // The context is released whether or not the status calls succeeded.
            mPcsc.SCardReleaseContext(hSCContext);
        }

        // Release anyone waiting in checkSmartCard()
        mBindLock.open();
    }

    /**
     * Implemented by the owner of the detector. Attach is reported for each attached reader, and
     * detach for reader detach, bind failure, refusal, unsupported interface and unbind.
     */
    public interface isSmartCardDetected{

        void smartcardReaderAttached();

        void smartcardReaderDetached();
    }
}
