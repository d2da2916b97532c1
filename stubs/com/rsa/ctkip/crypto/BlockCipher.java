// Stand-in for the soft-token library's CT-KIP BlockCipher (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the block cipher that ctkip/crypto/CmacGenerator chains.
package com.rsa.ctkip.crypto;

public interface BlockCipher {
    int getBlockSize();

    void encrypt(byte[] input, byte[] output);
}
