package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * Bundles all values that are needed to encrypt and decrypt Session Data.
 */
class DiffieHellmanValues {

    private byte[] f_AuthEncryptKey            = null;
    private byte[] f_AuthDecryptKey            = null;
    private byte[] f_DataEncryptKey            = null;
    private byte[] f_DataDecryptKey            = null;
    private byte[] f_AuthInitVectorEncrypt     = new byte[8];
    private byte[] f_AuthInitVectorDecrypt     = new byte[8];
    private byte[] f_ResetInitVectorEncrypt    = new byte[8];
    private byte[] f_ResetInitVectorDecrypt    = new byte[8];
    private byte[] f_DataInitVectorEncrypt     = new byte[8];
    private byte[] f_DataInitVectorDecrypt     = new byte[8];

    private byte[] f_Secret                    = null;

    private byte   f_Mode                      = 0;

    private boolean isDisconnected = false;

    private DiffieHellmanRC5Parameters f_DiffieHellmanRC5Parameters = null;

    /**
     * Creates a Diffie Hellman Values object.
     *
     * @param p_KeyMaterial
     *      Key material to be used for keys and init vectors.
     * @param p_Parameters
     *      Diffie-Hellman and RC5 parameters.
     */
    DiffieHellmanValues(byte[] p_KeyMaterial,
                DiffieHellmanRC5Parameters p_Parameters) {
        // Key material layout: auth decrypt key (16 bytes), auth encrypt key (16), then two data
        // keys of keyByteLen bytes each, then an 8-byte secret, then the init vectors. At level 40
        // the secret sits at 64 and the vectors start at 72, and at other levels the secret is at
        // 32.
        f_DiffieHellmanRC5Parameters = p_Parameters;
        // mode 4 selects the authentication keys and vectors
        f_Mode = 4;

        byte encLevel = p_Parameters.getEncryptionLevel();

        f_AuthDecryptKey = new byte[16];
        System.arraycopy(p_KeyMaterial, 0, f_AuthDecryptKey, 0, 16);

        f_AuthEncryptKey = new byte[16];
        System.arraycopy(p_KeyMaterial, 16, f_AuthEncryptKey, 0, 16);

        int position = 32;
        short datakeyLen = keyByteLen(encLevel);
        if (datakeyLen > 0) {
            f_DataDecryptKey = new byte[datakeyLen];
            System.arraycopy(p_KeyMaterial, position, f_DataDecryptKey, 0, datakeyLen);
            position += datakeyLen;

            f_DataEncryptKey = new byte[datakeyLen];
            System.arraycopy(p_KeyMaterial, position, f_DataEncryptKey, 0, datakeyLen);
            position += datakeyLen;
        }

        f_Secret = new byte[8];
        // If the material is shorter than the secret's position plus 8, this throws. Only the
        // later vectors have a fallback.
        System.arraycopy(p_KeyMaterial, position, f_Secret, 0, 8);
        position += 8;

        doAuthInitVectors(encLevel, p_KeyMaterial, position);
    }

    private static void arrayCopy( byte[] src, int srcPos,
                                   byte[] fallback,
                                   byte[] dest, int length ) {
        // When the key material runs out, a previously filled vector is copied instead, so no
        // destination is ever left unset.
        if ( isEnough( src, srcPos, length ) )
            System.arraycopy( src, srcPos, dest, 0, length );
        else
            System.arraycopy( fallback, 0, dest, 0, length );
    }

    private void doAuthInitVectors( byte encLevel, byte[] keyMaterial, int offset ) {
        final byte[][] srcs = new byte[3][], dests = new byte[3][];

        dests[0] = f_AuthInitVectorEncrypt;
        dests[1] = f_ResetInitVectorDecrypt;
        dests[2] = f_ResetInitVectorEncrypt;

        // The auth decrypt vector is filled first and serves as the fallback for the next two
        // vectors. This vector itself has no fallback and must be present in full.
        final byte[] defaultVector = f_AuthInitVectorDecrypt;

        // vectors used when the key material is too short
        srcs[0] = defaultVector;
        srcs[1] = defaultVector;
        // The reset encrypt vector falls back to the auth encrypt vector, which the loop has
        // already filled in the previous iteration, so the loop order matters.
        srcs[2] = dests[0];

        System.arraycopy( keyMaterial, offset, defaultVector, 0, 8 );
        offset += 8;

        for ( int i = 0; i < 3; i++ ) {
            arrayCopy( keyMaterial, offset, srcs[i], dests[i], 8 );
            offset += 8;
        }
    }

    private static boolean isEnough( byte[] a1, int offset, int slack ) {
        return a1.length >= offset + slack;
    }

    private static short keyByteLen(byte encLevel) {
        switch (encLevel) {
            case 40:
                return 16;
        }
        return 0;
    }

    /** Returns the decrypt key for the current mode. */
    byte[] getDecryptKey() {
        // Any mode other than 4 selects the data keys, which are null when the level is not 40.
        return (f_Mode == 4)
        ? f_AuthDecryptKey : f_DataDecryptKey;
    }

    /** Returns the encrypt key for the current mode. */
    byte[] getEncryptKey() {
        return (f_Mode == 4)
        ? f_AuthEncryptKey : f_DataEncryptKey;
    }
    
    /** Returns the Rounds number. */
    short getRounds() {
        // Both directions use the encrypt rounds, and the decrypt round counts are never
        // consulted.
        return (f_Mode == 4)
        ? f_DiffieHellmanRC5Parameters.getAuthEncryptRounds()
        : f_DiffieHellmanRC5Parameters.getDataEncryptRounds();
    }

    /** Returns the DecrypTInitVector. */
    byte[] getDecryptInitVector() {
        // After a disconnect, the reset vectors take precedence over the mode, and the flag is
        // never cleared.
        return isDisconnected ? f_ResetInitVectorDecrypt :
        (f_Mode == 4)
        ? f_AuthInitVectorDecrypt
        : f_DataInitVectorDecrypt;
    }

    /** Returns the EncrypTInitVector. */
    byte[] getEncryptInitVector() {
        return isDisconnected ? f_ResetInitVectorEncrypt :
        (f_Mode == 4)
        ? f_AuthInitVectorEncrypt
        : f_DataInitVectorEncrypt;
    }

    /** Returns the secret. */
    byte[] getSecret() {
        return f_Secret;
    }

    /** marks this object as DISCONNECTED. */
    void markDisconnected() {
        this.isDisconnected = true;
    }

    /** Sets the DecrypTInitVector.  Actually sets a COPY of this object. */
    void setDecryptInitVector(byte[] p_IV) {
        // The array is copied so that later changes to the caller's array do not alter the stored
        // vector. This replaces the field instead of writing into it, so arrays that were returned
        // earlier keep their old contents.
        byte[] tmpIV = new byte[p_IV.length];
        System.arraycopy(p_IV, 0, tmpIV, 0, p_IV.length);
        if (f_Mode == 4) {
            f_AuthInitVectorDecrypt  = tmpIV;
        } else {
            f_DataInitVectorDecrypt  = tmpIV;
        }
    }

    /** Sets the EncrypTInitVector.  Actually sets a COPY of this object. */
    void setEncryptInitVector(byte[] p_IV) {
        byte[] tmpIV = new byte[p_IV.length];
        System.arraycopy(p_IV, 0, tmpIV, 0, p_IV.length);
        if (f_Mode == 4) {
            f_AuthInitVectorEncrypt = tmpIV;
        } else {
            f_DataInitVectorEncrypt = tmpIV;
        }
    }

    /** Sets the Mode. */
    void setMode(byte p_Mode) {
        f_Mode = p_Mode;
    }
}
