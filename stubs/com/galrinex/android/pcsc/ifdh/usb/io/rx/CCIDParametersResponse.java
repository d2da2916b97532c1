// Stand-in for the smart-card library's CCIDParametersResponse :
// the CCID RDR_to_PC_Parameters reply (0x82), read like CCIDStatusResponse beside it. Used by
// CCIDTransmitProtocol.
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDParametersResponse extends CCIDResponse {
    public CCIDParametersResponse(byte[] response) throws IOException {
        super(response);
    }

    @Override
    public int messageType() {
        return 0x82;
    }

    @Override
    public String name() {
        return "RDR_to_PC_Parameters";
    }
}
