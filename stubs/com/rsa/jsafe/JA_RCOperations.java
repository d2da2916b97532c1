// Stand-in for the JSAFE toolkit's JA_RCOperations (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// the block operations of an RC5 word size that the first commit's JA_RC5Operations32/64 implement. Their key
// table is kept masked between calls, so a caller unmasks it around RCEncrypt/RCDecrypt. Used by JSAFE_SymmetricCipher.
package com.rsa.jsafe;

abstract class JA_RCOperations implements Cloneable {
    abstract void RCInit(byte[] key, int keyOffset, int keyLength);

    abstract void RCEncrypt(byte[] input, int inputOffset, byte[] output, int outputOffset);

    abstract void RCDecrypt(byte[] input, int inputOffset, byte[] output, int outputOffset);

    abstract void obfuscate();

    abstract void deobfuscate();

    void clearSensitiveData() {
    }

    public abstract Object clone() throws CloneNotSupportedException;
}
