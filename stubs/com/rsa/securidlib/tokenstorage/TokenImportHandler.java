// Stand-in for the soft-token library's TokenImportHandler (com.rsa soft-token library, not on Maven Central; the first
// commit holds only part of it): where the CT-KIP, CTF and SDTID importers hand each token they read;
// android.TokenImporter implements it with the format, expiry and device-binding checks.
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

public interface TokenImportHandler {
    void handle(Token token) throws InvalidParameterException, UnsupportedTokenFormatException, ExpiredTokenException,
            InvalidDeviceBindingException, DeviceIDInaccessibleException;
}
