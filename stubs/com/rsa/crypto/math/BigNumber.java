// Stand-in for the soft-token library's BigNumber (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// an unsigned big integer, here the served java.math.BigInteger. CtkipClient builds the provisioning
// server's RSA modulus and exponent from it; CryptoProvider and CryptoWrapper take them.
package com.rsa.crypto.math;

import java.math.BigInteger;

public class BigNumber extends BigInteger {
    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }
}
