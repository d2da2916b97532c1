/*
 * Marshals an Android FIDO2 result, either an assertion or an attestation, into the
 * responseStructure byte buffer. It then sends that buffer over the virtual stream as a dispatch
 * reply in three steps. The begin packet carries a status and the total size, the data packets
 * carry chunks of at most 2000 bytes, and the end packet is a bare header. Callers generate a
 * structure, then call sendDispatchReplyBegin with responseStructure.size(), sendDispatchReplyData
 * and sendDispatchReplyEnd in that order. Generate methods append to the buffer, and a failing one
 * resets it and rethrows.
 */
package com.pelvaro.client.module.vd.fido2

import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.util.LogFacade
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.upokecenter.cbor.CBORObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.experimental.and

/**
 * @constructor - param vStream: used to write response data on outstream
 * param credential: credential received from autenticator
 * @param  generateAuthAssertionResponseStruct : generated Authentication assertion reponse structure
 * @param  generateCredentialReponseStruct : generated Authentication Credential reponse structure
 * @param sendDispatchReplyBegin : writes the Dispatch Reply begin header on stream
 * @param sendDispatchReplyData : writes the response data as part of Dispatch Reply data packet
 * @param sendDispatchReplyEnd : writes the Dispatch reply end header
 *
 * @see Fido2Constants
 * @see responseStructure
 *
 */
class Fido2ResponseGenerator(private val vStream: VirtualStream, val credential: PublicKeyCredential?) {
    /**
     * Accumulates the marshalled reply that sendDispatchReplyData splits into packets. In this
     * class it is reset only when a generate method fails.
     */
    val responseStructure = ByteArrayOutputStream()
    private val TAG = "Fido2ResponseGenerator"
    val fmtString = "fmt"
    val attStmtString = "attStmt"
    val authDataString = "authData"
    val hexadecimalOneByteMask = 0xFF
    /**
     * With the upper index, copyOfRange returns the bytes at 55 and 56. The byte at 56 is used as
     * the credential ID length, and the ID starts at 57.
     */
    val lowerIndexKeyHandleLengh = 55
    val upperIndexKeyHandleLengh = 57

    @Throws(IOException::class)
    fun generateAuthAssertionResponseStruct(assertionResponse: AuthenticatorAssertionResponse, bufferAllowCredentialDescriptor: ByteArray) {
        try {
            LogFacade.logVerbose(Fido2VirtualDriver.TAG, "client data json returned from android for assertionResponse , " +  String(assertionResponse.clientDataJSON, Charsets.UTF_8))

            // All lengths are little-endian UInt32 prefixes. The layout is the base id, then the
            // raw allow-credential descriptor, then authData, signature, authData again and the
            // user handle.
            responseStructure.write(Fido2Constants.WebAuthnCapId.GetAssertionResponseBase.id)
            responseStructure.write(bufferAllowCredentialDescriptor)
            // authData
            LittleEndianUtils.writeUInt32(responseStructure, assertionResponse.authenticatorData.size)
            responseStructure.write(assertionResponse.authenticatorData)
            // signature
            LittleEndianUtils.writeUInt32(responseStructure, assertionResponse.signature.size)
            responseStructure.write(assertionResponse.signature)
            LittleEndianUtils.writeUInt32(responseStructure, assertionResponse.authenticatorData.size)
            responseStructure.write(assertionResponse.authenticatorData)

            // userID
            if (assertionResponse.userHandle != null) {
                LittleEndianUtils.writeUInt32(responseStructure, assertionResponse.userHandle!!.size)
                responseStructure.write(assertionResponse.userHandle)
            } else {
                // A missing user handle is sent as a zero length with no bytes after it.
                LittleEndianUtils.writeUInt32(responseStructure, 0)
            }
        } catch (e: Exception) {
            LogFacade.logError(TAG, "Exception in parseDispatchEnd " + e + e.message)
            // The reset discards everything in the buffer, including data written before this
            // call, before the exception propagates.
            responseStructure.reset()
            throw(e)
        }
    }

    @Throws(IOException::class)
    fun generateCredentialReponseStruct(attestationResponse: AuthenticatorAttestationResponse) {
        try {
            // The attestation object is parsed as CBOR so its fmt, attStmt and authData entries
            // can be read.
            val cborObject = CBORObject.Read(ByteArrayInputStream(attestationResponse.attestationObject))

            responseStructure.write(Fido2Constants.WebAuthnCapId.MakeCredentialResponseBase.id)
            // fmt marshalling
            val fmts = cborObject.get(fmtString).AsString()
            // Presence flag 1 is followed by the character count, then each UTF-8 byte padded with
            // a zero byte. For example, "none" becomes 01, 04 00 00 00, 6E 00 6F 00 6E 00 65 00.
            if (fmts != null) {
                responseStructure.write(0x01)
                LittleEndianUtils.writeUInt32(responseStructure, fmts.length)
                val fmtsAsStream = fmts.toByteArray(Charsets.UTF_8)
                for (i in 0 until fmtsAsStream.size) {
                    responseStructure.write(fmtsAsStream, i, 1)
                    responseStructure.write(0)
                }
            } else {
                responseStructure.write(0x00)
            }

            // attestationObject marshalling
            LittleEndianUtils.writeUInt32(responseStructure, attestationResponse.attestationObject.size)
            responseStructure.write(attestationResponse.attestationObject)

            // attestationStatement
            val cborByteArrray = cborObject.get(attStmtString).GetByteString()
            LittleEndianUtils.writeUInt32(responseStructure, cborByteArrray.size)
            responseStructure.write(cborByteArrray)
            // Credential ID marshalling
            // credential length is 16 bit value, stored in index 55 and 56 in data
            val authDataByteArray :ByteArray = cborObject.get(authDataString).GetByteString()!!
            // The byte at index 56 gives the count. For example, a value of 0x20 means 32 ID bytes
            // taken from authData[57..89).
            val credIDLength: Byte =
                    (authDataByteArray.copyOfRange(lowerIndexKeyHandleLengh, upperIndexKeyHandleLengh)[1] and hexadecimalOneByteMask.toByte()).toByte()
            LittleEndianUtils.writeUInt32(responseStructure, credIDLength.toInt())
            val credentialIDByteArray = authDataByteArray.copyOfRange(upperIndexKeyHandleLengh, upperIndexKeyHandleLengh + credIDLength)
            responseStructure.write(credentialIDByteArray)

            // cose public key
            val coseArray = cborObject.get(authDataString).EncodeToBytes()
            LittleEndianUtils.writeUInt32(responseStructure, coseArray.size)
            responseStructure.write(coseArray!!.copyOfRange(0, coseArray.size))

            // This fixed trailer is written on every path: two single bytes, then UInt32 values 0
            // and 1.
            responseStructure.write(0x01) // for HMAC
            responseStructure.write(0x00)

            LittleEndianUtils.writeUInt32(responseStructure, 0)
            LittleEndianUtils.writeUInt32(responseStructure, 1)
        } catch (e: Exception) {
            LogFacade.logError(TAG, "Exception in parseDispatchEnd " + e + e.message)
            responseStructure.reset()
            throw(e)
        }

    }

    /**
     * The header size of 14 equals the 9 used for the bare end packet plus the 1 status byte and 4
     * size bytes written below.
     */
    fun sendDispatchReplyBegin(consumerId: Int, transactionId: Long, dispatchReplyDataSize: Int, statusCode: Fido2Constants.FidoStatus) {
        var dispatchReplyBegin = ByteArrayOutputStream()

        // writing header
        Fido2VdCommandHeader.putHeaderDataInStream(dispatchReplyBegin, Fido2Constants.CMD_DISPATCH_REPLY_BEGIN, consumerId, transactionId, 14)

        dispatchReplyBegin.write(statusCode.id)
        LittleEndianUtils.writeUInt32(dispatchReplyBegin, dispatchReplyDataSize)

        vStream.writeBytes(dispatchReplyBegin.toByteArray(), 0, dispatchReplyBegin.toByteArray().size)
        vStream.flush()
        LogFacade.logVerbose(TAG, "sendDispatchReplyBegin done")
    }

    /**
     * Sends the buffer in chunks of at most 2000 bytes. For example, 4500 bytes go out as 2000,
     * 2000 and 500 in three packets. An empty buffer sends no packets. Each packet is a header
     * sized 11 plus n, a UInt16 n, then n bytes, and n never exceeds 2000, so it fits the 16-bit
     * field.
     */
    internal fun sendDispatchReplyData(consumerId: Int, transactionId: Long) {
        var bytesSent = 0
        var sizeShort = 0  // size stored in 2 bytes
        while (bytesSent < responseStructure.size()) {
            var dispatchReplyData = ByteArrayOutputStream()
            if ((responseStructure.size() - bytesSent) >= 2000) {     // payload is sent in chunks of at most 2000 bytes
                // toByteArray copies the whole buffer on every iteration before the slice is
                // taken.
                dispatchReplyData.write(responseStructure.toByteArray().copyOfRange(bytesSent, bytesSent + 2000))
            } else {
                sizeShort = responseStructure.size() - bytesSent
                dispatchReplyData.write(responseStructure.toByteArray().copyOfRange(bytesSent, sizeShort + bytesSent))
            }
            bytesSent = bytesSent + dispatchReplyData.size()
        
            // writing header
            var header = ByteArrayOutputStream()
            Fido2VdCommandHeader.putHeaderDataInStream(header, Fido2Constants.CMD_DISPATCH_REPLY_DATA, consumerId, transactionId, 11 + dispatchReplyData.size())
            LittleEndianUtils.writeUInt16(header, dispatchReplyData.size())
            header.write(dispatchReplyData.toByteArray())

            vStream.writeBytes(header.toByteArray(), 0, header.toByteArray().size)
            vStream.flush()
        }
    }

    /**
     * The end packet is the header alone, with size 9 and no body.
     */
    internal fun sendDispatchReplyEnd(consumerId: Int, transactionId: Long) {
        var dispatchReplyEnd = ByteArrayOutputStream()

        // writing header
        Fido2VdCommandHeader.putHeaderDataInStream(dispatchReplyEnd, Fido2Constants.CMD_DISPATCH_REPLY_END, consumerId, transactionId, 9)

        vStream.writeBytes(dispatchReplyEnd.toByteArray(), 0, dispatchReplyEnd.toByteArray().size)
        vStream.flush()
    }
}
