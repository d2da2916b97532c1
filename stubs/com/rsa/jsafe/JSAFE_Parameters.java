// Stand-in for the JSAFE toolkit's JSAFE_Parameters (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// Diffie-Hellman parameters, read from their BER encoding (PKCS #3 DHParameter) by the platform. Used by
// SecureICA's DH.
package com.rsa.jsafe;

import java.security.AlgorithmParameters;

import javax.crypto.spec.DHParameterSpec;

public class JSAFE_Parameters {
    private DHParameterSpec dhParameters;

    private JSAFE_Parameters() {
    }

    public static JSAFE_Parameters getInstance(String algorithm, String device) throws JSAFE_Exception {
        if (!"DH".equals(algorithm)) {
            throw new JSAFE_UnimplementedException(algorithm + " parameters are not supported");
        }
        return new JSAFE_Parameters();
    }

    public void setParameterData(String format, byte[][] data) throws JSAFE_Exception {
        if (!"DHParametersBER".equals(format) || data == null || data.length == 0 || data[0] == null) {
            throw new JSAFE_InvalidUseException("expected DH parameters in BER");
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("DH");
            parameters.init(data[0]);
            dhParameters = parameters.getParameterSpec(DHParameterSpec.class);
        } catch (Exception e) {
            JSAFE_Exception failure = new JSAFE_InvalidUseException("bad DH parameters");
            failure.initCause(e);
            throw failure;
        }
    }

    DHParameterSpec getDHParameterSpec() throws JSAFE_InvalidUseException {
        if (dhParameters == null) {
            throw new JSAFE_InvalidUseException("parameters not set");
        }
        return dhParameters;
    }

    public void clearSensitiveData() {
        dhParameters = null;
    }
}
