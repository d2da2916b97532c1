// Stand-in for the soft-token library's TokenImportHandler (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// where an importer hands each token it has read. android/TokenImporter implements importToken; the importers call handle.
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

public interface TokenImportHandler {
    void importToken(Token token) throws InvalidParameterException, UnsupportedTokenFormatException,
            ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException;

    default void handle(Token token) throws InvalidParameterException, UnsupportedTokenFormatException,
            ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException {
        importToken(token);
    }
}
