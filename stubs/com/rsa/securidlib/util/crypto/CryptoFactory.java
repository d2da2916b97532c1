// Stand-in for the soft-token library's CryptoFactory (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the platform's crypto provider type that SdtidImporter takes and uses as a sdtid.CipherFactory.
package com.rsa.securidlib.util.crypto;

public interface CryptoFactory {
}
