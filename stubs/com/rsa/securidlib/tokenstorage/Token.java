// Stand-in for the soft-token library's Token (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// a token's secret seed with its metadata. The importers, TokenMapper and TokenManager build and read it;
// getInfo/getMetadata and getSeed/getSecret are the names the two sets of callers use.
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.util.SecureBytes;

public class Token {
    private final SecureBytes seed;
    private final TokenMetadata metadata;

    public Token(SecureBytes seed, String nickname, String serialNumber, long expirationDate, int length,
            int interval, int mode, int type, String deviceBindingData) {
        this.seed = seed;
        this.metadata = new TokenMetadata(nickname, serialNumber, expirationDate, length, interval, mode, type,
                deviceBindingData);
    }

    public TokenMetadata getInfo() {
        return metadata;
    }

    public TokenMetadata getMetadata() {
        return metadata;
    }

    public SecureBytes getSeed() {
        return seed;
    }

    public SecureBytes getSecret() {
        return seed;
    }
}
