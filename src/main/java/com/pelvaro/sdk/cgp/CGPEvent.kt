package com.pelvaro.sdk.cgp

import com.pelvaro.sdk.cgp.exception.CGPException

/**
 * Interface to implement methods to handle CGP(Common Gateway Protocol) processed data.
 *
 */
interface CGPEvent {
    /**
     * Raises event when processing and decrypting of data succeeds.
     *
     * @param data the processed data.
     * @param clxmtpTime time value reported along with the data.
     */
    fun onSuccess(data: ByteArray, clxmtpTime: Long)

    /**
     * Raises event when processing and decrypting of data fails while data is being processed by CGP.
     *
     * @param exp the exception thrown from CGP.
     */
    fun onError(exp: CGPException)
}
