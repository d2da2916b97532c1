/*
 * Tracks whether a smart card is present in any reader through a PC/SC service, and reports this
 * to a listener and to subscribers of a subject. The constructor registers this object for service
 * and reader callbacks and binds the service. Once bound, onPcscBound lists the reader names into
 * readerStates. Attach and detach events mark matching entries, and once every entry has reported,
 * a status poll runs and an attach starts a repeating background poll. Each poll result goes
 * through handleStatusChange, which updates cardPresent and emits on cardSubject.
 */
package app.smartcard;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.AppLogger;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class SmartCardDetector implements PcscStatusCallback, PcscReaderCallback {

    /**
     * Emits true after a successful check in which any reader shows a card, and false otherwise or
     * when the check fails.
     */
    public PublishSubject cardSubject;
    DetectorListener listener;
    /**
     * One entry per listed reader name, and null until onPcscBound lists readers. It is empty when
     * no readers are available. The status calls write event states into these shared entries.
     */
    SCARD_READERSTATE[] readerStates;
    /**
     * The current one-shot status subscription. It is replaced after each result and disposed when
     * a reader detaches.
     */
    io.reactivex.observers.DisposableObserver subscription;
    private PcscStatusCallback statusCallback;
    private PcscReaderCallback readerCallback;
    PcscLite pcsc = null;
    private Activity activity = null;
    /**
     * Mirrors the last value sent on cardSubject.
     */
    public boolean cardPresent = false;

    public interface DetectorListener {
        void onAvailable();

        void onUnavailable();
    }

    /**
     * Both callback fields point at this object, so it receives service and reader events itself.
     * Under Robolectric or without an activity nothing is registered and pcsc stays null. A failed
     * bind reports unavailable at once.
     */
    public SmartCardDetector(DetectorListener listener, Activity activity) {
        this.listener = listener;
        this.statusCallback = this;
        this.readerCallback = this;
        this.cardSubject = PublishSubject.create();
        AppLogger.verbose(SmartCardDetector.class.getSimpleName(), "initializePCSC: ");
        this.activity = activity;
        if (!TestEnvironment.isRobolectric() && this.activity != null) {
            if(pcsc == null){
                pcsc = new PcscLite(this.activity, true);
            }
            pcsc.register(this.statusCallback, this.activity);
            pcsc.register(this.readerCallback, this.activity);

            if (!pcsc.bindPcscService()) {
                listener.onUnavailable();
            }
        }
    }

    /**
     * The listener hears of the reader before its entry is updated, even when the reader list is
     * not known yet.
     */
    @Override
    public void readerAttached(InterfaceDescription interfaceDescription, VendorDescription vendorDescription) {
        AppLogger.warn(SmartCardDetector.class.getSimpleName(), "readerAttached: ");
        listener.onAvailable();
        onReaderAttachState(interfaceDescription, true);
    }

    @Override
    public void readerDetached(InterfaceDescription interfaceDescription) {
        AppLogger.warn(SmartCardDetector.class.getSimpleName(), "readerDetached: ");
        listener.onUnavailable();
        onReaderAttachState(interfaceDescription, false);
    }

    /**
     * Resets dwCurrentState on every entry. It gives the entry whose name matches the reader a new
     * Bundle holding the attach flag and the description, then counts entries that have any
     * Bundle. Bundles stay across calls, so with three readers of which two have reported, the
     * result is 2.
     */
    private int updateReaderState(InterfaceDescription interfaceDescription, boolean state) {
        int nReportedReaders = 0;

        for (SCARD_READERSTATE stateEntry : readerStates) {
            stateEntry.dwCurrentState = 0;
            if (stateEntry.szReader.equals(interfaceDescription.friendlyName)) {
                Bundle bundle1 = new Bundle();
                stateEntry.pvUserData = bundle1;
                bundle1.putBoolean("attached", state);
                ((Bundle)stateEntry.pvUserData).putParcelable(InterfaceDescription.class.getName(), interfaceDescription);
            }
            if (stateEntry.pvUserData != null) {
                nReportedReaders++;
            }
        }
        return nReportedReaders;
    }

    /**
     * A detach first stops the running subscription. While readerStates is still null, an event
     * does nothing more.
     */
    public void onReaderAttachState(InterfaceDescription interfaceDescription, boolean state) {

        if (!state) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }

        if (readerStates == null) return;

        int n = updateReaderState(interfaceDescription, state);
        AppLogger.warn(SmartCardDetector.class.getSimpleName(), String.format("readerAttachStateNotification::%d of %d readers have reported their status", n, readerStates.length));

        // Waits until every entry has reported: for 3 entries and n = 2 it only logs. An empty
        // array gives 0 of 0 and goes straight to the poll.
        if (n < readerStates.length)
        {
            AppLogger.verbose(SmartCardDetector.class.getSimpleName(), "All readers has not reported back so waiting....");
        } else {
            LPDWORD lpdwActiveProtocol = new LPDWORD();
            // One poll runs on a new context, and its event states are copied into current states
            // before being handled, so later polls compare against them. Only an attach starts the
            // repeating subscription.
            if (!TestEnvironment.isRobolectric() && pcsc.SCardEstablishContext(2, lpdwActiveProtocol) == 0) {
                int phContext = lpdwActiveProtocol.dwValue;
                int n2 = pcsc.SCardGetStatusChange(phContext, -1, readerStates);
                syncCurrentStates();
                handleStatusChange(n2);
                if (state) {
                    subscription = subscribeToStatus(phContext);
                }
            }
        }
    }

    void syncCurrentStates() {
        for (SCARD_READERSTATE readerState : readerStates) {
            readerState.dwCurrentState = readerState.dwEventState;
        }
    }

    /**
     * Makes one status call and emits its result before completing, so each subscription yields
     * exactly one value.
     */
    private void emitStatusChange(int phContext, ObservableEmitter observableEmitter) {
        int statusChange = pcsc.SCardGetStatusChange(phContext, -1, readerStates);
        observableEmitter.onNext(statusChange);
        observableEmitter.onComplete();
    }

    Observable statusObservable(final int phContext) {
        return Observable.create(observableEmitter -> emitStatusChange(phContext, observableEmitter));
    }

    /**
     * False when the reader list is unknown or empty. Otherwise it is true only if a card sits in
     * an attached, non-embedded reader.
     */
    public boolean hasExternalReader() {
        return readerStates != null &&  readerStates.length > 0 ? hasAttachedExternalReader() : false;
    }

    // Waits for the next status change in the background and re-subscribes after each one
    io.reactivex.observers.DisposableObserver subscribeToStatus(final int phContext) {
        // The status call runs on an I/O thread, and its result is handled on the Android main
        // thread, where handleStatusChange and the field update run.
        return (io.reactivex.observers.DisposableObserver)statusObservable(phContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {
            // Each result replaces the subscription field with a fresh one-shot subscription. An
            // error ends the chain, since onError starts nothing.
            public void onState(final Integer integer) {
                AppLogger.verbose(SmartCardDetector.class.getSimpleName(), "Got new state in observer");
                handleStatusChange(integer);
                subscription = subscribeToStatus(phContext);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object o) {
                onState((Integer) o);
            }
        });
    }

    /**
     * An entry counts only if it shows a card, carries a Bundle from an attach event, is marked
     * attached, and its description is not embedded.
     */
    boolean hasAttachedExternalReader() {
        boolean hasExternal = false;
        for (SCARD_READERSTATE stateEntry : readerStates) {
            // 0x20: a card is present in the reader
            if ((stateEntry.dwEventState & 0x20) != 0 &&
                stateEntry.pvUserData != null) {
                boolean attached = ((Bundle) stateEntry.pvUserData).getBoolean("attached");
                InterfaceDescription interfaceDescription = (InterfaceDescription)
                        ((Bundle) stateEntry.pvUserData).getParcelable(InterfaceDescription.class.getName());

                if (attached && !interfaceDescription.isEmbedded) {
                    hasExternal = true;
                }
            }
        }
        return hasExternal;
    }

    void notifyListenerUnavailable() {
        listener.onUnavailable();
    }

    /**
     * A zero status means the poll succeeded; any other value is reported as no card. On success,
     * any entry with a card makes the result true, and each entry's event state becomes its
     * current state.
     */
    void handleStatusChange(int statusChange) {
        final String LOG_TAG = SmartCardDetector.class.getSimpleName();

        if (statusChange == 0) {
            boolean readerPresent = false;
            for (SCARD_READERSTATE stateEntry : readerStates) {
                AppLogger.warn(LOG_TAG, String.format("%s dwEventState [0x%08x]", stateEntry.szReader, stateEntry.dwEventState));
                if ((stateEntry.dwEventState & 0x20) != 0) {
                    readerPresent = true;
                } else if ((stateEntry.dwEventState & 0x10) == 0) {
                    // Neither present (0x20) nor empty (0x10): report the reader as empty
                    stateEntry.dwEventState = 16;
                }
                stateEntry.dwCurrentState = stateEntry.dwEventState;
            }

            cardSubject.onNext(readerPresent);
            cardPresent = readerPresent;
        } else {
            AppLogger.warn(LOG_TAG, "Card status is failed");
            AppLogger.info(LOG_TAG, String.format("onPcscBound SCardGetStatusChange failed with 0x%08x", statusChange));
            cardSubject.onNext(false);
            cardPresent = false;
        }
    }

    /**
     * Names are each ended by a zero byte, and the final byte is skipped so a trailing list
     * terminator is not counted. For bytes A,0,B,0,0, the zeros at 1 and 3 give the names "A" and
     * "B" as nullOffset goes 0, 2, 4.
     */
    void parseReaderNames(BYTE_ARRAY readerNames) {
        List indexes = new ArrayList<Integer>();

        // Iterate through and remember where the string terminators are -- the index of each \0 character
        int n1 = readerNames.bytes.length - 1;
        for (int i = 0; i < n1; ++i) {
            if (readerNames.bytes[i] == 0) {
                indexes.add(i);
            }
        }

        // Allocate one SCARD_READERSTATE structure per reader. The szReader field of each structure is the name
        // of the reader.
        readerStates = new SCARD_READERSTATE[indexes.size()];

        int nullOffset = 0;
        for (int i = 0; i < readerStates.length; ++i) {
            readerStates[i] = new SCARD_READERSTATE();
            readerStates[i].dwCurrentState = 0;

            int curIndex = (Integer) indexes.get(i);

            readerStates[i].szReader = new String(readerNames.bytes, nullOffset, curIndex - nullOffset);
            // Moves just past the zero byte, which makes nullOffset equal curIndex + 1.
            nullOffset += (curIndex - nullOffset) + 1;
        }
    }

    /**
     * Returns true after logging any nonzero status. Only the no-readers code also sets an empty
     * readerStates, which lets later attach events reach the poll.
     */
    boolean handleListReadersError(int status) {
        final String LOG_TAG = SmartCardDetector.class.getSimpleName();
        boolean handled = false;

        if (status != 0) {

            // 0x8010002E: no readers available
            if (status == -2146435026) {
                AppLogger.severe(LOG_TAG, "updateStatusIfReadersUnavailable::No readers available");
                this.readerStates = new SCARD_READERSTATE[0];
            } else {
                AppLogger.severe(LOG_TAG, String.format("updateStatusIfReadersUnavailable::SCardListReaders returned 0x%08x", status));
            }

            AppLogger.info(LOG_TAG, "updateStatusIfReadersUnavailable::Done Not-Successful...");
            handled = true;
        }

        return handled;
    }

    /**
     * Opens a context only to list readers. If opening fails, readerStates keeps its previous
     * value. Once the context is open, it is released whether or not listing succeeded.
     */
    @Override
    public void onPcscBound(JniPcscLite jniPcscLite) {
        final String LOG_TAG = SmartCardDetector.class.getSimpleName();
        if (TestEnvironment.isRobolectric()) {
            return;
        }

        LPDWORD lpdwActiveProtocol = new LPDWORD();
        int status = pcsc.SCardEstablishContext(2, lpdwActiveProtocol);
        if (status != 0) {
            AppLogger.info(LOG_TAG, "onPcscBound::mPcsc.SCardEstablishContext failed with error:" + status);
            return;
        }

        int phContext = lpdwActiveProtocol.dwValue;
        BYTE_ARRAY readerNames = new BYTE_ARRAY();
        status = pcsc.SCardListReaders(phContext, readerNames, null);

        if (!handleListReadersError(status)) {
            parseReaderNames (readerNames);
            AppLogger.warn(LOG_TAG, "onPcscBound::Done Successful...");
        }

        pcsc.SCardReleaseContext(phContext);
    }

    /**
     * A refused binding, like unbinding and an unsupported interface below, reports the reader as
     * unavailable.
     */
    @Override
    public void onPcscRefused(JniPcscLite jniPcscLite, String s, int i) {
        AppLogger.verbose(SmartCardDetector.class.getSimpleName(), "onPcscRefused: Called");
        notifyListenerUnavailable();
    }

    @Override
    public void onPcscUnbound() {
        AppLogger.verbose(SmartCardDetector.class.getSimpleName(), "onPcscUnbound: ");
        notifyListenerUnavailable();
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
        listener.onUnavailable();
    }
}
