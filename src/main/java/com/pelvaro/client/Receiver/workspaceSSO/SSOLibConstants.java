/*
 * Holds the int weights that ContentProviderUtil compares with the sums from getSignaturesList,
 * plus an accessor that hands out a copy of them.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import java.util.Arrays;

/*
This class contains the trusted signature weights used to validate calling applications.
 */

public class SSOLibConstants {
    protected static final int CitrixCertHash_platform_x509_pem = 5829634;
    protected static final int CitrixCertHash_droid = 3149260;
    protected static final int CitrixCertHash_WorxHome_production = -165073;
    protected static final int CitrixCertHash_androiddebugkey = 749826;
    protected static final int CitrixCertHash_androiddebugkey2 = 1187513;
    protected static final int CitrixCertHash_receiver = 6409724;  //receiver certificate
    protected static final int CitrixCertHash_ShareFile = -165073;
    protected static final int CitrixCertHash_ShareFile_Pvt = 883324;
    protected static final int CitrixCertHash_CitrixSSO = 1769105;     //citrixsso application signature

    /**
     * Only membership matters to the caller, so order has no effect, and the value that appears
     * twice changes nothing. ContentProviderUtil reads this array directly rather than through the
     * getter.
     */
    protected static int[] trustedSignatures = {CitrixCertHash_WorxHome_production,CitrixCertHash_droid,CitrixCertHash_platform_x509_pem, CitrixCertHash_androiddebugkey, CitrixCertHash_androiddebugkey2, CitrixCertHash_receiver, CitrixCertHash_ShareFile, CitrixCertHash_ShareFile_Pvt, CitrixCertHash_CitrixSSO};

    /**
     * Arrays.copyOf returns a new array, so writes by the caller leave trustedSignatures
     * unchanged.
     */
    public static int[] getTrustSignatures() {
        return Arrays.copyOf(trustedSignatures, trustedSignatures.length);
    }
}
