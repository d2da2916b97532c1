/*
 * Pairs a token label with its numeric ID, which also tags the token's row view.
 */
package com.galrinex.android.credential.library.tabs.status;

public class InfoToken {
    public String name;
    public long tokenID;

    public InfoToken(String name, long tokenID) {
        this.name = name;
        this.tokenID = tokenID;
    }
}
