/*
 * Holds the HTTP success status code 200 as the constant SC_OK.
 */
package com.pelvaro.client.Receiver.fcm.common

class HttpStatus {
    companion object {
        const val SC_OK = 200
    }
}
