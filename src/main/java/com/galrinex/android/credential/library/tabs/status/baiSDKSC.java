/*
 * Java front end to a native token SDK whose work is done entirely by the native methods. Two
 * static helpers drive fixed call sequences: getTokenInfo reads one detail string and splits it
 * into TokenDetails entries, and importKeyCert runs initialize, openTokenRW, key import,
 * certificate import, closeToken and deinitialize in that order.
 */
package com.galrinex.android.credential.library.tabs.status;

public class baiSDKSC {
    public static final int SUCCESS = 0;

    public baiSDKSC() {}

    public boolean readTokenCerts() {
        return readTokenCerts("all");
    }

    /**
     * A null, empty or whitespace-only usage becomes "all", so the native call always gets a
     * non-empty string.
     */
    public boolean readTokenCerts(String usage) {
        return  readTokenCertificates(usage != null && !usage.isBlank() && !usage.isEmpty()? usage : "all");
    }

    public native boolean readTokenCertificates(String usage);
    public native String[] getTokenCertsParsed();
    public native byte[][] getTokenCertsDER();
    public native String[] getTokenCertsUsages();
    public native String[] getTokenCertsLabels();
    public native String[] getTokenCertsCommonName();

    /**
     * Reads the token details and parses them into the given array.
     * Each entry between '<' and '>' is split at ',' into serial number, client version and card type;
     * missing parts become "Data not available".
     *
     * @return the status returned by getTokenDetail.
     */
    public static int getTokenInfo(TokenDetails[] tokenDetails)
    {
        baiSDKSC sdk = new baiSDKSC();
        StringBuilder stringBuilder = new StringBuilder();
        int retVal = sdk.getTokenDetail(stringBuilder);
        String retData = stringBuilder.toString();
        // Example: "<A,1,X><B,2>" splits into "", "A,1,X", "", "B,2". The empty pieces are
        // skipped, and "B,2" gets CardType "Data not available".
        String[] res = retData.split("[<>]");
        int index = 0;
        for (String s : res) {
            if (!s.trim().isEmpty()) {
                String[] part = s.split(",");
                String SerialNumber = part.length > 0 ? part[0].trim() : "Data not available";
                String ClientVersion = part.length > 1 ? part[1].trim() : "Data not available";
                String CardType = part.length > 2 ? part[2].trim() : "Data not available";
                // Index advances only for non-empty entries, so the caller must size tokenDetails
                // to at least the entry count, or an ArrayIndexOutOfBoundsException is thrown.
                tokenDetails[index++] = new TokenDetails(SerialNumber,ClientVersion,CardType);
            }
        }
        return retVal;
    }

    public static boolean[] importKeyCert(byte[] pkcs8DerEncodedKey, byte[] pkcs7Cert, byte[] pin, String pinOption) {
        baiSDKSC sdk = new baiSDKSC();
        sdk.initialize();
        // open token as ReadWrite
        sdk.openTokenRW();

        // import private key
        boolean keyResult = sdk.importTokenKeyRSA(pkcs8DerEncodedKey, pin, pinOption);
        // import certificate.
        boolean certResult = sdk.importTokenCert(pkcs7Cert, pin, pinOption);
        // Close and deinitialize run whatever the two import results were.
        sdk.closeToken();
        sdk.deinitialize();
        // Element 0 is the key import result and element 1 the certificate import result.
        return new boolean[] {keyResult, certResult};
    }

    public native void deinitialize();
    private native boolean importTokenKeyRSA(byte[] pkcs8DerEncodedKey, byte[] password, String label);
    private native boolean importTokenCert(byte[] pkcs7Cert, byte[] password, String label);
    public native boolean initialize();
    public native boolean openTokenRW();
    public native void closeToken();
    public native String getTokenLabel(long slotId);
    public native boolean findSlot(String readerTag); // True if present.
    public native int getSlotFlags();
    public native long[] findTokenIDs();
    public native boolean openToken(long slotId);
    public native int getTokenDetail(StringBuilder tokenDetails);
    public native int isVirtualSlot();

}
