/*
 * Holds the FIDO2 virtual channel's name, command codes, request codes and event names, plus enums
 * that map numeric IDs to WebAuthn strings and Google Play services FIDO types. Most enums turn a
 * number back into an entry with fromInt. It returns the first entry with that ID and throws
 * NoSuchElementException when none matches.
 */
package com.pelvaro.client.module.vd.fido2

import com.google.android.gms.fido.common.Transport
import com.google.android.gms.fido.fido2.api.common.ErrorCode

object Fido2Constants {

    const val  CTXFIDO_VIRTUAL_CHANNEL_NAME = "CTXFIDO"

    val CMD_BIND_REQUEST = 0x01
    val CMD_BIND_RESPONSE = 0x02
    val CMD_BIND_COMMIT = 0x03

    /**
     * A dispatch request and its reply are each framed as begin, data and end commands, with
     * separate codes for the request and the reply.
     */
    val CMD_DISPATCH_BEGIN = 0x04
    val CMD_DISPATCH_DATA = 0x05
    val CMD_DISPATCH_END = 0x06

    val CMD_DISPATCH_REPLY_BEGIN = 0x07
    val CMD_DISPATCH_REPLY_DATA = 0x08
    val CMD_DISPATCH_REPLY_END = 0x09


    @JvmField
    val RegisterRequestCode = 551
    @JvmField
    val AuthRequestCode = 552

    val FIDOCredentialAssertionEvent = "FIDOCredentialAssertionEvent"
    val FIDOCredentialAssertionSuccessEvent = "FIDOCredentialAssertionSuccessEvent"
    val FIDOCredentialAssertionFailureEvent = "FIDOCredentialAssertionFailureEvent"
    val FIDOCredentialRegistrationEvent = "FIDOCredentialRegistrationEvent"
    val FIDOCredentialRegistrationFailureEvent = "FIDOCredentialRegistrationFailureEvent"
    val FIDOCredentialRegistrationSuccessEvent = "FIDOCredentialRegistrationSuccessEvent"

    enum class DispatchType(val id: Int) {
        MakeCredentialV1(1),
        GetAssertionV1(2),
        /**
         * fromInt returns InValid only for -1; any other unknown ID throws.
         */
        InValid(-1);

        companion object {
            fun fromInt(id: Int) = values().first { it.id == id }
        }

    }

    enum class WebAuthnCapId(val id: Int) {
        RpInfoBase(0),
        UserInfoBase(1),
        CoseCredentialParametersBase(2),
        ClientDataBase(3),
        CoseAlgBase(4),
        CredentialDescriptorBase(5),
        ExtensionBase(6),
        ExtensionHmacSecretBase(7),

        /**
         * ID 8 has no entry, so WebAuthnCapId.fromInt(8) throws.
         */
        CommonAttestationBase(9),
        MakeCredentialOptionsBase(10),
        GetAssertionOptionsBase(11),
        MakeCredentialRequestBase(12),
        MakeCredentialResponseBase(13),
        GetAssertionRequestBase(14),
        GetAssertionResponseBase(15),
        WindowContextBase(16);

        companion object {
            fun fromInt(id: Int) = values().first { it.id == id }
        }

    }

    /**
     * Unlike the other enums, this one has no fromInt lookup.
     */
    enum class CapabilityId(val id: Int) {
        FIDO_CAP_PLATFORM_AUTHN_AVAILABLE(0),
        FIDO_CAP_CANCELLATION_SUPPORT(1),
        FIDO_CAP_SERIALIZER_CAPABILITIES(2);
    }

    /**
     * Pairs each numeric status with the Play services ErrorCode it stands for; success has none,
     * and the IDs are not in declaration order.
     */
    enum class FidoStatus(var id: Int, var errorCode: ErrorCode?) {

        FidoSuccess(0, null),
        FidoInvalidStateError(1, ErrorCode.INVALID_STATE_ERR),
        FidoConstraintError(2, ErrorCode.CONSTRAINT_ERR),
        FidoNotSupportedError(3, ErrorCode.NOT_SUPPORTED_ERR),
        FidoUnknownError(6, ErrorCode.UNKNOWN_ERR),

        FidoNotAllowedError(4, ErrorCode.NOT_ALLOWED_ERR),
        FidoCancelledError(5, ErrorCode.ABORT_ERR);

        companion object {
            /**
             * Maps a Play services error code to a status. Null gives FidoSuccess, and a code
             * found in the table gives its entry: ABORT_ERR gives FidoCancelledError (ID 5). Any
             * other code gives FidoUnknownError.
             */
            fun fromAndroiodErrorCode(errorCode:ErrorCode?) : FidoStatus {
                for (value in values()) {
                    // The null check sits inside the loop but fires on the first pass, because
                    // values() is never empty here.
                    if (errorCode == null) {
                        return FidoSuccess
                    }
                    if (errorCode == value.errorCode) {
                        return value
                    }
                }
                return FidoUnknownError
            }
        }
    }

    enum class UserAuthenticatorAttachment(var id:Int, var str:String) {
        /**
         * AnyPlatform and Platform share "platform", and both cross-platform entries share
         * "cross-platform", so str alone cannot recover the ID.
         */
        AnyPlatform(0, "platform"), Platform(1, "platform"), CrossPlatform(2, "cross-platform"), CrossPlatformU2FV2(3, "cross-platform");
        companion object {
            fun fromInt(id:Int) = values().first{ it.id == id}
        }
    }

    enum class CredentialType(var type:Int, var str:String) {
        PublicKey(0, "public-key");
        companion object {
            fun fromInt(id:Int) = values().first{ it.type == id}
        }
    }

    enum class UserVerificationRequirement(var id:Int, var str:String) {
        Any(0, "any"), Required(1, "required"), Preferred(2, "preferred"), Discouraged(3, "discouraged");
        companion object {
            fun fromInt(id:Int) = values().first{ it.id == id}
        }
    }

    enum class HashingAlgorithm(var id:Int, var str:String) {
        ALGORITHM_SHA_256(0, "SHA-256"), ALGORITHM_SHA_384(1, "SHA-384"), ALGORITHM_SHA_512(2, "SHA-512");
        companion object {
            fun fromInt(id:Int) = values().first{ it.id == id}
        }
    }

    enum class CoseAlgorithm(var id:Int) {

        /**
         * 0 marks no supported algorithm; the other IDs are the negative COSE algorithm
         * identifiers.
         */
        ALGORITHM_NO_SUPPORTED(0),
        ECDSA_P256_WITH_SHA256(-7), ECDSA_P384_WITH_SHA384(-35), ECDSA_P521_WITH_SHA521(-36), RSASSA_PKCS1_V1_5_WITH_SHA256(-257), RSASSA_PKCS1_V1_5_WITH_SHA384(-258), RSASSA_PKCS1_V1_5_WITH_SHA512(-259), RSA_PSS_WITH_SHA256(-37), RSA_PSS_WITH_SHA384(-38), RSA_PSS_WITH_SHA512(-39);


        companion object {
            fun fromInt(id: Int) = values().first { it.id == id }
        }
    }

    enum class ConveyancePreference(var id: Int, var str: String) {
        /**
         * PreferenceAny and PreferenceNone both give "NONE".
         */
        PreferenceAny(0, "NONE"), PreferenceNone(1, "NONE"), PreferenceIndirect(2, "INDIRECT"), PreferenceDirect(3, "DIRECT");

        companion object {
            fun fromInt(id: Int) = values().first { it.id == id }
        }
    }

    /**
     * Each ID is a single bit, so several transports can be combined in one integer.
     */
    enum class AuthenticatorTransports(var id: Int, var str: String) {

        Usb(1, "USB"), Nfc(2, "NFC"), Ble(4, "BLUETOOTH_LOW_ENERGY") ,Test(8, "TEST"), Internal(16, "INTERNAL");

        companion object {
            /**
             * Tests each bit and converts the matching names with Transport.valueOf, in
             * declaration order. For example, 5 (1 | 4) gives USB then BLUETOOTH_LOW_ENERGY, and 0
             * gives an empty list.
             */
            fun listFromInt(id: Int) : ArrayList<Transport> {
                val out = ArrayList<Transport>()
               for (v in AuthenticatorTransports.values()) {
                   if ((v.id and id) == v.id) {
                       out.add(Transport.valueOf(v.str))
                   }
               }
                return out
            }
        }
    }
}
