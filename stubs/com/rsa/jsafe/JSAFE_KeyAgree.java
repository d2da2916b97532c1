// Stand-in for the JSAFE toolkit's JSAFE_KeyAgree (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a Diffie-Hellman key agreement through the platform's DH. Phase 1 gives our public value as an unsigned
// big-endian number the size of the prime; phase 2 takes the peer's and gives the shared secret. Used by
// SecureICA's DH.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class JSAFE_KeyAgree {
    private DHParameterSpec parameters;
    private KeyPair keyPair;
    private SecureRandom random;

    private JSAFE_KeyAgree() {
    }

    public static JSAFE_KeyAgree getInstance(String algorithm, String device) throws JSAFE_Exception {
        if (!"DH".equals(algorithm)) {
            throw new JSAFE_UnimplementedException(algorithm + " key agreement is not supported");
        }
        return new JSAFE_KeyAgree();
    }

    public void keyAgreeInit(JSAFE_Parameters params, SecureRandom random) throws JSAFE_Exception {
        this.parameters = params.getDHParameterSpec();
        this.random = random;
    }

    public byte[] keyAgreePhase1() throws JSAFE_Exception {
        if (parameters == null) {
            throw new JSAFE_InvalidUseException("key agreement not initialised");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(parameters, random);
            keyPair = generator.generateKeyPair();
            return unsigned(((DHPublicKey) keyPair.getPublic()).getY());
        } catch (Exception e) {
            JSAFE_Exception failure = new JSAFE_InvalidUseException("DH phase 1 failed");
            failure.initCause(e);
            throw failure;
        }
    }

    public byte[] keyAgreePhase2(byte[] peerPublic, int offset, int length) throws JSAFE_InvalidUseException {
        if (keyPair == null) {
            throw new JSAFE_InvalidUseException("phase 1 has not run");
        }
        try {
            byte[] y = new byte[length];
            System.arraycopy(peerPublic, offset, y, 0, length);
            DHPublicKeySpec peer = new DHPublicKeySpec(new BigInteger(1, y), parameters.getP(), parameters.getG());
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(peer), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            JSAFE_InvalidUseException failure = new JSAFE_InvalidUseException("DH phase 2 failed");
            failure.initCause(e);
            throw failure;
        }
    }

    private byte[] unsigned(BigInteger value) {
        int size = (parameters.getP().bitLength() + 7) / 8;
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int copy = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - copy, out, size - copy, copy);
        return out;
    }

    public void clearSensitiveData() {
        keyPair = null;
        parameters = null;
    }
}
