// Stand-in for the soft-token library's Android entry point, AndroidSecurIDLib (com.rsa soft-token library, not on
// Maven Central; the first commit holds only part of it): tokens are kept in the library's own SqliteTokenStore,
// listed and deleted there, and a code is made by the library's own TokenManager (an expired token says so first).
// Importing a token file needs the library's file and crypto set-up, which this build lacks: imports are refused.
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.android.deviceid.SqliteTokenStore;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.util.SecureBytes;

import java.util.Enumeration;

public class AndroidSecurIDLib {
    private final SqliteTokenStore store;

    public AndroidSecurIDLib(Context context) throws SecurIDLibException {
        store = new SqliteTokenStore(context);
        TokenManager.getInstance().setStorage(store);
    }

    @SuppressWarnings("unchecked")
    public Enumeration<TokenMetadata> getTokenList() throws SecurIDLibException {
        return store.listTokens();
    }

    public void deleteToken(String serialNumber) throws SecurIDLibException {
        store.removeToken(serialNumber);
    }

    public Otp getOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
        return makeOtp(serialNumber, pin, false);
    }

    public Otp getNextOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
        return makeOtp(serialNumber, pin, true);
    }

    public void importTokenFromFile(String path, byte[] password) throws SecurIDLibException {
        throw new UnsupportedTokenFormatException();
    }

    public void importTokenFromCtf(String ctfUri, byte[] password) throws SecurIDLibException {
        throw new UnsupportedTokenFormatException();
    }

    private Otp makeOtp(String serialNumber, byte[] pin, boolean next) throws SecurIDLibException {
        for (Enumeration<TokenMetadata> tokens = getTokenList(); tokens.hasMoreElements(); ) {
            TokenMetadata token = tokens.nextElement();
            if (token.getSerialNumber().equals(serialNumber)) {
                if (token.isTokenExpired(System.currentTimeMillis())) {
                    throw new ExpiredTokenException();
                }
                return TokenManager.getInstance().generateOtp(serialNumber, new SecureBytes(pin), System.currentTimeMillis(), next);
            }
        }
        throw new TokenNotFoundException();
    }
}
