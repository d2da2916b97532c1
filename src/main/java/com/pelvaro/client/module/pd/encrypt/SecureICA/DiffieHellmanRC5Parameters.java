package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

/**
 * Stores all Diffie-Hellman and RC5 parameters required to enable
 * Secure ICA between Server and Client.
 */
class DiffieHellmanRC5Parameters {
    private byte f_Version                = 1;
    private byte f_DHUniqueDHParameters   = 0;

    private byte  f_EncryptionLevel       = 0;
    private short f_PrimeSize             = 0;
    private short f_AuthEncryptKeyLen     = 0;
    private short f_AuthDecryptKeyLen     = 0;
    private short f_AuthEncryptRounds     = 0;
    private short f_AuthDecryptRounds     = 0;
    private short f_DataEncryptKeyLen     = 0;
    private short f_DataDecryptKeyLen     = 0;
    private short f_DataEncryptRounds     = 0;
    private short f_DataDecryptRounds     = 0;

    /**
     * Constructs Diffie-Hellman and RC5 parameters from the array
     * beginning at the given offset.
     *
     * @param p_ICAData
     *    Raw Diffie-Hellman and RC5 parameters.
     * @param p_Offset
     *    Offset into raw data at which parameters start.
     * @param p_Length
     *    Length of raw data.
     */
    DiffieHellmanRC5Parameters(byte[] p_ICAData, int p_Offset, int p_Length) {
        readParameters(p_ICAData, p_Offset, p_Length);
    }

    /**
     * Constructs Diffie-Hellman and RC5 parameters based on
     * client profile file settings.
     *
     * @param icaProfile 
     *    client ica profile from which parameter settings are retrieved
     */
    DiffieHellmanRC5Parameters(Profile icaProfile) throws CryptoException {
        try {
            // translate maps the configured level to 10 or 40. Any other level throws
            // IllegalArgumentException from this constructor.
            f_EncryptionLevel = translate(SecureConfiguration.getEncryptionLevel(icaProfile));

            DiffieHellmanConstants constants = getCryptoConstants(f_EncryptionLevel);

            // Every profile value is capped at the limit given by the constants, with the
            // constants' default used when the key is absent. The misspelled profile keys below
            // must stay exactly as they are to match existing profiles.
            f_PrimeSize = getParameter(
                            icaProfile,
                            "C2_DiffieHellmanPrimeSize",
                            constants.getDefaultPrimeSize(f_EncryptionLevel),
                            constants.getMaximumPrimeSize(f_EncryptionLevel));

            f_AuthEncryptKeyLen = getParameter(
                            icaProfile,
                "C2_AuthenticationHostEncryptKeyLength",
                            constants.getDefaultAuthEncryptKeyLen(),
                            constants.getMaximumAuthEncryptKeyLen());

            f_AuthDecryptKeyLen = getParameter(
                            icaProfile,
                "C2_AuthenicationHostDecryptKeyLength",
                            constants.getDefaultAuthDecryptKeyLen(),
                            constants.getMaximumAuthDecryptKeyLen());

            f_AuthEncryptRounds = getParameter(
                            icaProfile,
                "C2_AuthenticationHostEncryptRounds",
                            constants.getDefaultAuthEncryptRounds(),
                            constants.getMaximumAuthEncryptRounds());

            f_AuthDecryptRounds = getParameter(
                            icaProfile,
                "C2_AuthenicationHostDecryptRounds",
                            constants.getDefaultAuthDecryptRounds(),
                            constants.getMaximumAuthDecryptRounds());

            // The data key default depends on f_EncryptionLevel, so it must be read after
            // translate has set it. Level 10 gives 0 bytes, and level 40 gives 16.
            int defaultKeyLen = getDataKeyLen();

            f_DataEncryptKeyLen = getParameter(
                            icaProfile,
                "C2_DataHostEncryptKeyLength",
                            defaultKeyLen,
                            constants.getMaximumDataEncryptKeyLen());

            f_DataDecryptKeyLen = getParameter(
                            icaProfile,
                "C2_DataHostDecryptKeyLength",
                            defaultKeyLen,
                            constants.getMaximumDataDecryptKeyLen());

            f_DataEncryptRounds = getParameter(
                            icaProfile,
                "C2_DataHostEncryptRounds",
                            constants.getDefaultDataEncryptRounds(),
                            constants.getMaximumDataEncryptRounds());

            f_DataDecryptRounds = getParameter(
                            icaProfile,
                "C2_DataHostDecryptRounds",
                            constants.getDefaultDataDecryptRounds(),
                            constants.getMaximumDataDecryptRounds());
        } catch (CryptoException e) {
            throw rethrow(e);
        }

    }
    
    /** Returns the Diffie-Hellman constants for the given level. */
    private DiffieHellmanConstants getCryptoConstants(byte level) throws CryptoException {
            return (new DHRC5Options()).getConstants(level);
    }

    /** Returns the number of bytes to use for data encryption. */
    private int getDataKeyLen() {
        // Only the translated levels 10 and 40 are valid here. Calling this before
        // f_EncryptionLevel is set, while it is still 0, throws.
        switch (f_EncryptionLevel) {
        case 10:
            return 0;

        case 40:
            return 16;
        }

        throw new IllegalArgumentException(
            "Bad encryption level in getDataKeyLen:" + f_EncryptionLevel);
    }

    /**
     * Returns a parameter. If it's greater than the maximum value,
     * return the maximum instead.
     *
     * @param p_Profile
     *    The client configuration file.
     * @param p_Name
     *    The key (within the profile) to retrieve.
     * @param p_Default
     *    The default value if the key isn't present in
     *    the profile file.
     * @param p_MaxValue
     *    The maximum value.
     */
    private short getParameter(Profile p_Profile,
                   String p_Name,
                   int    p_Default,
                   int    p_MaxValue) {
        int value = 0;
        // The value is parsed in base 10. Only values above the maximum are capped, so a negative
        // value passes through unchanged.
        value = Profile.ProfileValues.getInt(p_Profile, p_Name, 10, p_Default);
        if (value > p_MaxValue) {
            // The narrowing cast to short is exact only when the maximum fits in 16 bits.
            return (short)p_MaxValue;
        } else {
            return (short)value;
        }
    }

    /**
     * Reads and stores all Diffie-Hellmain and RC5 parameters
     * described by the raw data.
     */
    private void readParameters(byte[] buffer, int offset, int length) {
        // The version and the unique-parameters flag each occupy a 16-bit field, and only the low
        // byte is kept. The level is not read from this data, so it stays 0 in objects built from
        // server data.
        f_Version                = (byte)(0x00FF & (LittleEndianUtils.readInt16At(buffer, offset)));
        // Each field advances the offset by 2, so eleven fields span 22 bytes. The order here (key
        // lengths before rounds) differs from the order writeTo uses, and p_Length is never
        // checked.
        f_DHUniqueDHParameters   = (byte)(0x00FF & (LittleEndianUtils.readInt16At(buffer, offset = offset+2)));
        f_PrimeSize              = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_AuthEncryptKeyLen      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_AuthDecryptKeyLen      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_DataEncryptKeyLen      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_DataDecryptKeyLen      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_AuthEncryptRounds      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_AuthDecryptRounds      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_DataEncryptRounds      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
        f_DataDecryptRounds      = (short) LittleEndianUtils.readInt16At(buffer, offset = offset+2);
    }

    /**
     * Translate the encryption level into a correct value
     *
     * @param p_encryption one of the encryption levels defined in
     *        SecureConfiguration.
     *
     * @return 10 or 40
     *
     * @exception IllegalArgumentException when the level
     *            has an invalid value
     */
    private byte translate(int p_encryption) throws CryptoException  {
        // Profile levels 2 to 5 map to 10 or 40, and any other value throws. The declared
        // CryptoException is never thrown here.
        switch (p_encryption) {
        case 2:
            return 10;
        case 3:
        case 4:
        case 5:
            return 40;
        }

        throw new IllegalArgumentException(
            "Bad encryption level in translate:" + p_encryption);
    }

    /** Returns the number of AuthEncryptionRounds. */
    short getAuthEncryptRounds() {
        return f_AuthEncryptRounds;
    }

    /** Returns the number of DataEncryptionRounds. */
    short getDataEncryptRounds() {
        return f_DataEncryptRounds;
    }

    /** Returns the DH encryption level to use. */
    byte getEncryptionLevel() {
        return f_EncryptionLevel;
    }

    /** Returns true when any value of the given object is larger than the one of this object. */
    boolean isLargerThan(DiffieHellmanRC5Parameters p_Other) {
        // This returns true if the other object exceeds this one in any single field, even when
        // every other field is smaller. It is not a total order.
        if (p_Other.f_PrimeSize > f_PrimeSize) {
            return true;
        } else if (p_Other.f_AuthEncryptKeyLen > f_AuthEncryptKeyLen) {
            return true;
        } else if (p_Other.f_AuthDecryptKeyLen > f_AuthDecryptKeyLen) {
            return true;
        } else if (p_Other.f_AuthEncryptRounds > f_AuthEncryptRounds) {
            return true;
        } else if (p_Other.f_AuthDecryptRounds > f_AuthDecryptRounds) {
            return true;
        } else if (p_Other.f_DataEncryptKeyLen > f_DataEncryptKeyLen) {
            return true;
        } else if (p_Other.f_DataDecryptKeyLen > f_DataDecryptKeyLen) {
            return true;
        } else if (p_Other.f_DataEncryptRounds > f_DataEncryptRounds) {
            return true;
        } else if (p_Other.f_DataDecryptRounds > f_DataDecryptRounds) {
            return true;
        }
        return false;
    }

    /** Writes this object into the given stream. */
    void writeTo(PatchableOutputStream p_Stream)  {
        try {
            // The wire layout is one byte each for level, version, a zero pad and the flag, then
            // nine little-endian 16-bit values, 22 bytes in total. Auth values come before data
            // values, and decrypt values before encrypt values, each as key length followed by
            // rounds.
            p_Stream.write(f_EncryptionLevel);
            p_Stream.write(f_Version);
            p_Stream.write(0);
            p_Stream.write(f_DHUniqueDHParameters);

            LittleEndianUtils.writeInt16(p_Stream, f_PrimeSize);
            LittleEndianUtils.writeInt16(p_Stream, f_AuthDecryptKeyLen);
            LittleEndianUtils.writeInt16(p_Stream, f_AuthDecryptRounds);
            LittleEndianUtils.writeInt16(p_Stream, f_AuthEncryptKeyLen);
            LittleEndianUtils.writeInt16(p_Stream, f_AuthEncryptRounds);
            LittleEndianUtils.writeInt16(p_Stream, f_DataDecryptKeyLen);
            LittleEndianUtils.writeInt16(p_Stream, f_DataDecryptRounds);
            LittleEndianUtils.writeInt16(p_Stream, f_DataEncryptKeyLen);
            LittleEndianUtils.writeInt16(p_Stream, f_DataEncryptRounds);
        } catch (RuntimeException e) {
            throw rethrow(e);
        }
    }

    public String toString() {
        return "\n\tEncryptionLevel: " + f_EncryptionLevel +
               "\n\tVersion: " + f_Version +
               "\n\tDHUniqueDHParameters: " + f_DHUniqueDHParameters +
               "\n\tPrimeSize: " + f_PrimeSize +
               "\n\tAuthEncryptKeyLen: " + f_AuthEncryptKeyLen +
               "\n\tAuthDecryptKeyLen: " + f_AuthDecryptKeyLen +
               "\n\tAuthEncryptRounds: " + f_AuthEncryptRounds +
               "\n\tAuthDecryptRounds: " + f_AuthDecryptRounds +
               "\n\tDataEncryptKeyLen: " + f_DataEncryptKeyLen +
               "\n\tDataDecryptKeyLen: " + f_DataDecryptKeyLen +
               "\n\tDataEncryptRounds: " + f_DataEncryptRounds +
               "\n\tDataDecryptRounds: " + f_DataDecryptRounds;
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without being declared. The return
        // type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
