package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyAgree;
import com.rsa.jsafe.JSAFE_Parameters;

/**
 * A class that encapsulates the Diffie-Hellman calculation. Standard
 * use of this class requires:
 * - Constructing this object, passing in the parameters, the peer's public
 * value and random number generator
 * - Call generatePublicKey() on that object: this generates the public
 * value (which is returned to the server)
 * - Call computeSharedSecret() on that object: this computes the shared
 * secret (used to secure the session)
 */

class DH {

    /** The parameters used in this exchange      */
    private JSAFE_Parameters parameters    = null;

    /** The Diffie-Hellman key agreement          */
    private JSAFE_KeyAgree agreement       = null;

    /** The public value sent by the peer           */
    private byte[] peerPublicValue;

    /** The random number source                    */
    private RNG randomNumbers;

    /**
     * The parameters are set here, but the agreement object is only created in generatePublicKey.
     * That is why the calls must be made in the documented order.
     */
    DH(byte[][] berEncodedParameters, byte[] peerPublicValue,
                    RNG p_RandomNumbers) throws CryptoException {
        this.peerPublicValue = peerPublicValue;
        randomNumbers = p_RandomNumbers;

        // initialise Diffie-Hellman parameters
        try {
            parameters = JSAFE_Parameters.getInstance(
                                "DH", "Java");
            parameters.setParameterData("DHParametersBER",
                                berEncodedParameters);
        } catch (JSAFE_Exception e) {
            throw new CryptoException(
                                "Couldn't initialise Diffie-Hellman key exchange", e);
        }
    }

    /** computes the shared secret */
    byte[] computeSharedSecret() throws CryptoException {
        // A null RNG is only reported here, even though generatePublicKey would already have
        // failed on it.
        if (randomNumbers == null) {
            throw new CryptoException("RNG failed to construct");
        }
        if (parameters == null) {
            throw new CryptoException("Key agreement failed");
        }

        // calculate AGREED Diffie-Hellman value
        byte[] secret = null;

        try {
            // agreement is null if generatePublicKey was never called, and a NullPointerException
            // would follow. After the secret is computed, the sensitive data of both objects is
            // cleared, so this method can succeed only once per instance.
            secret = agreement.keyAgreePhase2(peerPublicValue, 0,
                            peerPublicValue.length);
            parameters.clearSensitiveData();
            agreement.clearSensitiveData();
        } catch (JSAFE_InvalidUseException e) {
            throw new CryptoException("Couldn't calculate shared secret", e);
        }
        return secret;
    }

    /** generate an appropriate PUBLIC key */
    byte[] generatePublicKey() throws CryptoException {

        // start the key agreement and produce our public value
        try {
            agreement = JSAFE_KeyAgree.getInstance(
                                "DH", "Java");
            // Each call replaces the agreement with a new one, so a second call would discard the
            // earlier private value.
            agreement.keyAgreeInit(parameters, randomNumbers.getSecureRandom());
            return agreement.keyAgreePhase1();
        } catch (JSAFE_Exception e) {
            throw new CryptoException(
                                "Couldn't generate public key", e);
        }
    }

}
