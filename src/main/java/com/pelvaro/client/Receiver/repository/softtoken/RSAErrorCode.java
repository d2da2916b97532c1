/*
 * Integer error codes passed as plain ints to the passcode and token-import callbacks.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

public class RSAErrorCode {

    /**
     * The values 0 to 15 are all distinct, so one code names one case.
     */
    public static final int SUCCESS                          = 0;
    public static final int INVALID_PARAMETER_EXCEPTION      = 1;
    public static final int DECRYPT_FAIL_EXCEPTION           = 2;
    public static final int DEVICEID_INACCESSIBLE_EXCEPTION  = 3;
    public static final int INVALID_DEVICEBINDING_EXCEPTION  = 4;
    public static final int WRONG_FORMFACTOR_EXCEPTION       = 5;
    public static final int UNSUPPORTED_TOKENFORMAT_EXCEPTION= 6;
    public static final int EXPIRED_TOKEN_EXCEPTION          = 7;
    public static final int DATABASE_EXCEPTION               = 8;
    public static final int DATABASEFULL_EXCEPTION           = 9;
    public static final int TOKENIMPORT_FAILURE_EXCEPTION    = 10;
    public static final int SECURIDLIB_EXCEPTION             = 11;
    /**
     * From here on, codes 12 to 15 are the ones RSATimer reports. INVALID_PARAMETER (14) differs
     * from INVALID_PARAMETER_EXCEPTION (1).
     */
    public static final int INVALID_PIN                      = 12;
    public static final int INVALID_PIN_LENGTH               = 13;
    public static final int INVALID_PARAMETER                = 14;
    public static final int EXPIRED_TOKEN                    = 15;
}
