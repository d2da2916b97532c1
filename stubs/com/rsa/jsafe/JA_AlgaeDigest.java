// Stand-in for the JSAFE toolkit's JA_AlgaeDigest (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a message digest as the first commit's JA_MD5 and JA_SHA1 implement it and its JG_ChainDigestRandom and JG_Digest drive it.
package com.rsa.jsafe;

interface JA_AlgaeDigest {
    String getAlgorithm();

    int getDigestSize();

    void digestInit();

    void digestUpdate(byte[] input, int offset, int length);

    int digestFinal(byte[] output, int offset);

    int getEncodedDigestSize();

    int derEncode(byte[] digest, int digestOffset, byte[] output, int outputOffset);

    byte[] getDERAlgorithmID();

    void setAlgorithmBER(byte[] ber, int offset);

    void clearSensitiveData();

    Object clone() throws CloneNotSupportedException;
}
