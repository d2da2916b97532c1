/*
 * Mutable record that groups a consumer id, an accumulating byte stream and a
 * credential-descriptor byte array.
 */
package com.pelvaro.client.module.vd.fido2

import java.io.ByteArrayOutputStream

class FidoTransationData(
    var consumerId: Int,
    var fidodataCompleteByteArrayOutputStream: ByteArrayOutputStream,
    var byteArrayAllowCredentialDescriptor: ByteArray
)
