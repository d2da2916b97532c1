// Stand-in for the smart-card library's CCIDStatusCmd :
// the CCID PC_to_RDR_GetSlotStatus message (0x65). Used by Reader.
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDStatusCmd extends CCIDCmd {
    public CCIDStatusCmd() {
        super(new byte[]{
                0x65, // PC_to_RDR_GetSlotStatus
                0, 0, 0, 0, // data length is 0
                0, // slot number 0
                0, // TBD seq number
                0, 0, 0 // reserved
        });
    }

    @Override
    public String name() {
        return "PC_to_RDR_GetSlotStatus";
    }
}
