// Stand-in for the smart-card library's TokenDetails (smart-card library under com/galrinex, not on Maven
// Central; the first commit holds only part of it): one token's serial number, client version and card
// type, as baiSDKSC.getTokenInfo parses them.
package com.galrinex.android.credential.library.tabs.status;

public class TokenDetails {
    private final String serialNumber;
    private final String clientVersion;
    private final String cardType;

    public TokenDetails(String serialNumber, String clientVersion, String cardType) {
        this.serialNumber = serialNumber;
        this.clientVersion = clientVersion;
        this.cardType = cardType;
    }
}
