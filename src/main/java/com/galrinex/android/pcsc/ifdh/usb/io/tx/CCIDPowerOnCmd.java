package com.galrinex.android.pcsc.ifdh.usb.io.tx;

/**
 * CCIDPowerOnCmd just powers the card on<br>
 */
public class CCIDPowerOnCmd extends CCIDCmd {
    /**
     * Constructor call super class method
     */
    public CCIDPowerOnCmd() {
        super(new byte[]{
                0x62, // PC_to_RDR_IccPowerOn
                0, 0, 0, 0, // data length is 0
                0, // slot number 0
                0, //  TBD seq number
                1, // 5V
                0, // unused
                0 // unused
        });
    }

    @Override
    public String name() {
        return "PC_to_RDR_IccPowerOn";
    }
}
