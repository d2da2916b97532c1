// Stand-in for the smart-card library's CCIDPowerOffCmd :
// the CCID PC_to_RDR_IccPowerOff message (0x63), written like CCIDPowerOnCmd beside it. Used by Reader.
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDPowerOffCmd extends CCIDCmd {
    public CCIDPowerOffCmd() {
        super(new byte[]{
                0x63, // PC_to_RDR_IccPowerOff
                0, 0, 0, 0, // data length is 0
                0, // slot number 0
                0, // TBD seq number
                0, 0, 0 // reserved
        });
    }

    @Override
    public String name() {
        return "PC_to_RDR_IccPowerOff";
    }
}
