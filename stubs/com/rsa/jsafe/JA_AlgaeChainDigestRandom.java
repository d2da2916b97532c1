// Stand-in for the JSAFE toolkit's JA_AlgaeChainDigestRandom (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// what the first commit's JG_ChainDigestRandom is built from: its digest, and the odd constant it adds to its
// state after seeding. The toolkit's constants are not in the first commit: here the constant is the digest of
// the empty message with its lowest bit set.
package com.rsa.jsafe;

final class JA_AlgaeChainDigestRandom {
    private final JA_AlgaeDigest digest;
    private final byte[] oddConstant;

    JA_AlgaeChainDigestRandom(JA_AlgaeDigest digest) {
        this.digest = digest;
        oddConstant = new byte[digest.getDigestSize()];
        digest.digestInit();
        digest.digestFinal(oddConstant, 0);
        oddConstant[oddConstant.length - 1] |= 1;
    }

    Object getDigestObject() {
        return digest;
    }

    byte[] getOddConstant() {
        return oddConstant.clone();
    }
}
