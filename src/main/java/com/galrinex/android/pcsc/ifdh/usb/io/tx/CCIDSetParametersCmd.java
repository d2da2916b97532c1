package com.galrinex.android.pcsc.ifdh.usb.io.tx;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;

import java.util.Arrays;

/**
 * Construct a command to send parameters based on the parameters already defined (either default or negotiated)
 */
public class CCIDSetParametersCmd extends CCIDCmd {


    public CCIDSetParametersCmd(AtrParse prm) {

        // the first 10 bytes are common between the two protocols
        super(new byte[]{
                0x61,            // PC_to_RDR_SetParameters
                0, 0, 0, 0,    // TBD data length
                0,                // slot number 0
                0,                // TBD seq number
                0,                // This struct uses "bProtocolNum"
                0, 0            // reserved
        });

        int currentProtocol = prm.currentProtocol();
        int len;

        // protocol 0 is T=0, anything else is treated as T=1
        if (currentProtocol == 0) {
            len = 5;
        } else {
            len = 7;
        }

        // Lengths of 5 or 7 fit in one byte, so the higher length bytes are always zero.
        data[1] = (byte) len;
        data[2] = (byte) 0;
        data[3] = (byte) 0;
        data[4] = (byte) 0;
        data[7] = (byte) currentProtocol;

        // copyOf pads with zeros, then the fields are written at offsets 10 onward in the same
        // order CCIDProtocolInfo reads them.
        byte[] combined = Arrays.copyOf(data, data.length + len);

        if (currentProtocol == 0) {
            // For T=0 the FiDi byte is fixed at 0x11 instead of the value from the ATR. Only T=1
            // uses maxFIDI.
            combined[10] = (byte) 0x11;
            combined[11] = (byte) prm.TCCKST();
            combined[12] = (byte) prm.guardTime();
            combined[13] = (byte) prm.waitTimeInteger();
            combined[14] = (byte) prm.clockStop();
        } else {
            combined[10] = (byte) prm.maxFIDI();
            combined[11] = (byte) prm.TCCKST();
            combined[12] = (byte) prm.guardTime();
            combined[13] = (byte) prm.waitTimeInteger();
            combined[14] = (byte) prm.clockStop();
            combined[15] = (byte) prm.IFSC();
            combined[16] = (byte) prm.NAD();
        }

        data = combined;
    }

    @Override

    public String name() {
        return "PC_to_RDR_SetParameters";
    }
}
