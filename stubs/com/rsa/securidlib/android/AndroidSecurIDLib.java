// Stand-in for the soft-token library's Android entry point, AndroidSecurIDLib (com.rsa soft-token library, not on
// Maven Central; the first commit holds only part of it): tokens are kept in the library's own SqliteTokenStore,
// listed and deleted there, and a code is made by the library's own TokenManager (an expired token says so first).
// A token file (.sdtid) goes through the library's own SdtidImporter (XmlDocument, TokenVerifier, TokenImporter's
// checks) and CTF text through its CtfTokenImporter, on the stand-in AES factory and crypto delegate in
// android/crypto; the token is then added to the store. A wrong password or format fails with the importers'
// own exceptions.
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.android.crypto.AesCipherFactory;
import com.rsa.securidlib.android.crypto.AndroidCryptoDelegate;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.deviceid.SqliteTokenStore;
import com.rsa.securidlib.android.xml.XmlDocument;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.ctf.CtfTokenImporter;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.sdtid.SdtidImporter;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.util.SecureBytes;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;

public class AndroidSecurIDLib {
    private final Context context;
    private final AndroidCryptoDelegate crypto;
    private final SqliteTokenStore store;

    public AndroidSecurIDLib(Context context) throws SecurIDLibException {
        this.context = context;
        crypto = new AndroidCryptoDelegate(context);
        if (!CryptoManager.getInstance().hasDelegate()) {
            CryptoManager.getInstance().setDelegate(crypto);
        }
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
        byte[] file = new byte[(int) new File(path).length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(file);
        } catch (IOException e) {
            throw new InvalidParameterException();
        }
        store.addToken(new SdtidImporter(new XmlDocument(), new AesCipherFactory(), crypto,
                new TokenImporter(context)).importToken(file, new SecureBytes(password)));
    }

    public void importTokenFromCtf(String ctfUri, byte[] password) throws SecurIDLibException {
        store.addToken(new CtfTokenImporter(new DeviceIdentifier(context), crypto,
                new TokenImporter(context)).importToken(ctfUri, new SecureBytes(password)));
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
