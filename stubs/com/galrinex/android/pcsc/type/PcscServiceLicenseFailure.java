// Stand-in for the smart-card library's PcscServiceLicenseFailure :
// why the PC/SC service's licence check refused, as PcscServiceLicenseState reports it.
package com.galrinex.android.pcsc.type;

public class PcscServiceLicenseFailure {
    private final String description;
    private final int code;

    public PcscServiceLicenseFailure(String description, int code) {
        this.description = description;
        this.code = code;
    }

    public String description() {
        return description;
    }

    public int code() {
        return code;
    }
}
