// Stand-in for the JSAFE toolkit's JCMPInt (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a non-negative multi-precision integer on BigInteger, with the members that the first commit's
// JA_FIPS186DSAKeyGenPRNG calls (set from unsigned big-endian bytes, reduce mod q, write back as fixed-length bytes).
package com.rsa.jsafe;

import java.math.BigInteger;

final class JCMPInt implements Cloneable {
    private BigInteger value = BigInteger.ZERO;

    void setValue(byte[] data, int offset, int length) {
        byte[] magnitude = new byte[length];
        System.arraycopy(data, offset, magnitude, 0, length);
        value = new BigInteger(1, magnitude);
    }

    void modReduce(JCMPInt modulus, JCMPInt result) throws JSAFE_Exception {
        if (modulus.value.signum() <= 0) {
            throw new JSAFE_InvalidUseException("modulus must be positive");
        }
        result.value = value.mod(modulus.value);
    }

    byte[] toFixedLenOctetString(int length) throws JSAFE_Exception {
        byte[] raw = value.toByteArray();
        int skip = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        if (raw.length - skip > length) {
            throw new JSAFE_InvalidUseException("value does not fit in " + length + " bytes");
        }
        byte[] out = new byte[length];
        System.arraycopy(raw, skip, out, length - (raw.length - skip), raw.length - skip);
        return out;
    }

    void clearSensitiveData() {
        value = BigInteger.ZERO;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
