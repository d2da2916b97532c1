// Stand-in for the smart-card library's PcscLite (smart-card library under com/galrinex, not on Maven Central; the first commit holds only part of it):
// the PC/SC calls, with the signatures of the first commit's IRemotePcscServiceDirectPcsc (SCardGetAttrib in the engine's three-argument form). The calls run
// in the library's native PC/SC client and its reader service, a device stack that is not rebuilt: each
// call answers SCARD_E_NO_SERVICE and leaves its out-parameters untouched.
package com.galrinex.android.pcsclite.client;

import android.content.Context;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

public class PcscLite extends JniPcscLite {
    /** PC/SC's "the Smart card resource manager is not running". */
    public static final int SCARD_E_NO_SERVICE = 0x8010001D;

    public PcscLite(Context context) {
        super(context);
    }

    public PcscLite(Context context, boolean unify) {
        super(context, unify);
    }

    public int SCardBeginTransaction(int hCard) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardCancel(int hContext) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardConnect(int hContext, String reader, int shareMode, int protocols, LPDWORD hCard, LPDWORD activeProtocol) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardControl(int hCard, int controlCode, BYTE_ARRAY inBuffer, BYTE_ARRAY outBuffer) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardDisconnect(int hCard, int disposition) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardEndTransaction(int hCard, int disposition) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardEstablishContext(int scope, LPDWORD context) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardFreeMemory(int hContext, int pvMem) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardGetAttrib(int hCard, int attrId, BYTE_ARRAY attrib) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardGetStatusChange(int context, int timeout, SCARD_READERSTATE[] readerStates) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardIsValidContext(int hContext) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardListReaderGroups(int hContext, BYTE_ARRAY readerGroups, LPDWORD readerGroupsLen) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardListReaders(int hContext, BYTE_ARRAY readers, LPDWORD readersLen) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardReconnect(int hCard, int shareMode, int protocols, int initialization, LPDWORD activeProtocol) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardReleaseContext(int hContext) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardSetAttrib(int hCard, int attrId, byte[] attrib) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardStatus(int hCard, BYTE_ARRAY readerName, LPDWORD readerNameLen, LPDWORD dwState, LPDWORD dwProtocol, BYTE_ARRAY atr, LPDWORD atrLen) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardTransmit(int hCard, byte[] sendBuffer, BYTE_ARRAY recvBuffer) {
        return SCARD_E_NO_SERVICE;
    }

    public int SCardTransmitEx(int hCard, SCARD_IO_REQUEST sendPci, byte[] sendBuffer, SCARD_IO_REQUEST recvPci, BYTE_ARRAY recvBuffer) {
        return SCARD_E_NO_SERVICE;
    }
}
