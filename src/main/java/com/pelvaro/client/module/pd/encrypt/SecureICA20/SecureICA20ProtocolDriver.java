/*
 * Runs data through authenticated encryption after a key-agreement handshake with the host, and
 * passes it through unchanged before that. initialize loads an IV and the host authentication info
 * from the profile. addInitResponseData writes the client's half of the handshake: a fresh ECDH
 * public key as X and Y coordinates plus a 32-byte client nonce. handlePacketPreConnect parses the
 * host's reply, checks its signature against the CA certificate in the auth info, and derives
 * sessionKey from the ECDH secret and both nonces. It therefore needs addInitResponseData to have
 * run first, because it reads ecdhKeyPair and clientNonce; after it, writeBytes and consumeData
 * encrypt and decrypt with sessionKey.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA20;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.ProtocolStructures.EncryptDataUnit;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.ProtocolStructures.PDCRYPT3_H2C;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.ProtocolStructures.PDCRYPT3_HANDSHAKE_DATA4_C2H;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.ProtocolStructures.PDCRYPT3_HANDSHAKE_DATA4_H2C;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.ProtocolStructures.PDCRYPT3_HANDSHAKE_H2C_DATA;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

public final class SecureICA20ProtocolDriver extends ProtocolDriver
{
    private static final boolean DEFAULT_ENABLED = false;
    private static final String TAG = "SecureICA20ProtocolDriver";

    /** PDCRYPT3 should use handle 11 */
    private static final ProtocolDriverParameters MODULE_PARAMETERS =
        new ProtocolDriverParameters("SecureICA20", 1, 1, "PDCRYPT3", 11);

    /**
     * Set true at the very start of handlePacketPreConnect, before parsing or verification; from
     * then on, both data paths log and drop data while sessionKey is null.
     */
    boolean encrypted = false;
    /**
     * Created in addInitResponseData and kept until the host reply arrives, since
     * generateSessionKey needs its private half.
     */
    KeyPair ecdhKeyPair;
    ECPublicKey localPublicKey;
    /**
     * Sent to the host in the init response and placed before the host nonce in every key
     * derivation input.
     */
    byte[] clientNonce;
    byte[] sessionKey;
    /**
     * Comes from initialize and goes to every encrypt call; decryption uses the nonce carried in
     * each received unit instead.
     */
    byte[] iv;
    /**
     * JSON from the profile whose VdaCaCert field holds the CA certificate; when null or empty,
     * signature verification fails and the session is disconnected.
     */
    String vdaAuthInfo;

    @Override
    public synchronized void writeBytes(byte data[], int off, int len) throws Exception {

        if (encrypted) {

            if (sessionKey == null) {
                LogFacade.logError(TAG, "Session key is not generated");
                return;
            }
            // Only the requested slice is copied, so each call becomes exactly one encrypted unit,
            // serialized and written downstream as a whole.
            byte[] sourceData = Arrays.copyOfRange(data, off, off + len);
            EncryptDataUnit encDataUnit = KvlrCrypto.encrypt(sessionKey, iv, null, sourceData);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            encDataUnit.write(os);
            byte[] encData = os.toByteArray();
            gWriteStream.writeBytes(encData, 0, encData.length);
        } else {
            gWriteStream.writeBytes(data, off, len);
        }
    }

    @Override
    public synchronized void writeBytes(byte data[], int off, int len, QosType qos) throws Exception {
        // Unreliable-transport data goes to the base class implementation and is not encrypted
        // here.
        if (qos == QosCapability.QosType.IcaTransportUnreliable) {
            super.writeBytes(data, off, len, qos);
        } else {
            writeBytes(data, off, len);
        }
    }

    /**
     * Creates the Secure ICA 2.0 protocol driver
     */
    public SecureICA20ProtocolDriver() {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
    }

    private boolean verifyVDASignature(byte[] packet, byte[] signatureData, PDCRYPT3_H2C h2c, PDCRYPT3_HANDSHAKE_DATA4_H2C hsData) throws Exception {

        if (vdaAuthInfo == null || vdaAuthInfo.isEmpty()) {
            return false;
        }

        // The signed region runs from the packet start to the total byte count minus the signature
        // and signature key id; for example 500 - 256 - 40 leaves the first 204 bytes signed.
        int signedDataLength = h2c.PD.module_h2C.byteCount - hsData.hostRS256SignatureByteCount - hsData.hostRS256SignatureKidByteCount;
        int iCumulativeSize = h2c.getSize();
        // Zero the 8 bytes that are not covered by the signature
        int iFakeLength1 = 1 << 3;
        // The zeroed window starts 36 bytes past the header and is 8 bytes long; with a 10-byte
        // header, bytes 46 through 53 are cleared.
        int iFakeLength = iCumulativeSize + 36 + iFakeLength1;
        // These checks keep copyOfRange and the zeroing loop inside both packet and signedData.
        if (signedDataLength < 0 || signedDataLength > packet.length
                || iCumulativeSize < 0 || iFakeLength > signedDataLength) {
            LogFacade.logError(TAG, "Invalid handshake signed data length");
            return false;
        }
        // A copy is zeroed so the caller's packet keeps its original bytes.
        byte[] signedData = Arrays.copyOfRange(packet, 0, signedDataLength);
        for (int i = iCumulativeSize + 36; i < iFakeLength; i++) {
            signedData[i] = 0;
        }

        // A missing VdaCaCert field throws here; handlePacketPreConnect only logs that, so
        // sessionKey stays null.
        PublicKey vdaPublicKey = KvlrCrypto.getPublicKeyFromVdaCert(JsonParser.parseString(vdaAuthInfo).getAsJsonObject().get("VdaCaCert").getAsString());

        return KvlrCrypto.validateSignature(vdaPublicKey, signedData, signatureData);
    }

    @Override
    public void addInitResponseData(PatchableOutputStream os) {

        // Failures are only logged, and whatever was already written to os stays there.
        try {
            /* VERSION */
            os.write(0x3c);

            /* VCChannelLength */
            LittleEndianUtils.writeInt16(os, 0x8c);

            /* VCChannelID */
            LittleEndianUtils.writeInt16(os, 0x0202);

            PDCRYPT3_HANDSHAKE_DATA4_C2H hsData = new PDCRYPT3_HANDSHAKE_DATA4_C2H();
            // Each offset is an absolute position, starting 45 bytes past the handshake structure;
            // with a 20-byte structure, X sits at 65, Y at 113 and the nonce at 161.
            int iCumulativeSize = hsData.getSize() + 45;

            int iDataLength = (1 << 5) + (1 << 4); // 48 bytes
            hsData.oClientEcPubKeyX = (short) iCumulativeSize;
            hsData.clientEcPubKeyXByteCount = (short) iDataLength;

            iCumulativeSize += iDataLength;
            hsData.oClientEcPubKeyY = (short) iCumulativeSize;
            hsData.clientEcPubKeyYByteCount = (short) iDataLength;

            iCumulativeSize += iDataLength;
            iDataLength = (1 << 5);
            hsData.oClientNonce = (short) iCumulativeSize;
            hsData.clientNonceByteCount = (short) iDataLength;

            // HS handshake data
            hsData.write(os);

            // Generated after the header is written; the header fixes only offsets and sizes, and
            // the values below follow in the same order.
            ecdhKeyPair = KvlrCrypto.generateEcdhPublicKeys();
            localPublicKey = (ECPublicKey) ecdhKeyPair.getPublic();


            // publicKeyX - OtData
            byte[] publicKeyX = SecureICAUtils.bigIntegerToByteArray(localPublicKey.getW().getAffineX());
            os.write(publicKeyX);

            // publicKeyY - OtData
            byte[] publicKeyY = SecureICAUtils.bigIntegerToByteArray(localPublicKey.getW().getAffineY());
            os.write(publicKeyY);

            // Generate client nonce, to be used in key derivation for session key
            this.clientNonce = new byte[32];
            KvlrCrypto.generateRandomData(this.clientNonce, 32);

            // Send client nonce to VDA
            os.write(this.clientNonce);

        } catch (Exception e) {
            LogFacade.logError(TAG, e.getMessage());
        }
    }

    @Override
    public void consumeData(byte data[], final int off, final int len, final QosType qos) throws Exception {

        if (encrypted) {

            if (sessionKey == null) {
                LogFacade.logError(TAG, "Session key is not generated");
                return;
            }

            try {
                byte[] sourceData = Arrays.copyOfRange(data, off, off + len);
                EncryptDataUnit encDataUnit = null;
                // Reads back-to-back units from the copy, advancing by each unit's length, and
                // forwards each plaintext separately. If a unit fails to parse or authenticate,
                // the earlier units stay delivered and the rest of the buffer is dropped after
                // logging.
                for (int offset = 0; offset < len; offset += encDataUnit.getLength()) {
                    encDataUnit = new EncryptDataUnit();
                    encDataUnit.read2(sourceData, offset);
                    byte[] plainText = KvlrCrypto.decrypt(sessionKey, encDataUnit.nonce, null, encDataUnit.cipherText, encDataUnit.authTag);
                    gConsumer.consumeData(plainText, 0, plainText.length, qos);
                }

            } catch (Exception e) {
                LogFacade.logThrowable(TAG, e.getMessage(), e);
            }

        } else {
            gConsumer.consumeData(data, off, len, qos);
        }
    }

    /**
     * Derives the key in four steps: an ECDH shared secret, then HMAC-SHA384 keyed by that secret
     * over label+clientNonce+hostNonce (48 bytes), then a second HMAC over
     * intermediate+label+nonces, then SHA-256 down to 32 bytes. With a 32-byte host nonce, inKm is
     * 26+64=90 bytes and inputKm is 48+90=138 bytes.
     */
    public byte[] generateSessionKey(byte[] vdaPublicKeyXBuff, byte[] vdaPublicKeyYBuff, byte[] hostNonce) throws Exception {

        ECPublicKey vdaPublicKey = KvlrCrypto.getECPublicKeyFromXY(vdaPublicKeyXBuff, vdaPublicKeyYBuff);
        //Derive shared secret - raw key.
        byte[] derivedRawKey = KvlrCrypto.deriveKeyFromECDHE(ecdhKeyPair.getPrivate(), vdaPublicKey);

        // All characters are ASCII, so the label is 26 bytes including the trailing NUL.
        byte[] mySpecialId = "Secure ICA 2.0 Master Key\0".getBytes();
        byte[] inputNonce = new byte[clientNonce.length + hostNonce.length];
        System.arraycopy(clientNonce, 0, inputNonce, 0, clientNonce.length);
        System.arraycopy(hostNonce, 0, inputNonce, clientNonce.length, hostNonce.length);
        LogFacade.logVerbose(TAG, "derivedRawKey computed");
        byte[] inKm = new byte[mySpecialId.length + inputNonce.length];
        System.arraycopy(mySpecialId, 0, inKm, 0, mySpecialId.length);
        System.arraycopy(inputNonce, 0, inKm, mySpecialId.length, inputNonce.length);
        // This will be always 48 bytes.
        byte[] intermediateKey = KvlrCrypto.sha384HmacHash(derivedRawKey, inKm);
        // Assemble input key material: intermediate key, label, nonces.
        byte[] inputKm = new byte[intermediateKey.length + mySpecialId.length + inputNonce.length];
        System.arraycopy(intermediateKey, 0, inputKm, 0, intermediateKey.length);
        System.arraycopy(mySpecialId, 0, inputKm, intermediateKey.length, mySpecialId.length);
        System.arraycopy(inputNonce, 0, inputKm, intermediateKey.length + mySpecialId.length, inputNonce.length);
        // After return this call, we will get 384-bit raw key set.
        byte[] rawKeySet = KvlrCrypto.sha384HmacHash(derivedRawKey, inputKm);
        /*
         * Hash down to a 256-bit session key.
         */
        byte[] sessionKey = KvlrCrypto.hash256(rawKeySet);
        LogFacade.logInfo(TAG, "SessionKey generated");
        return sessionKey;
    }

    public void handlePacketPreConnect(byte[] packet) {
        try {
            encrypted = true;
            // VC Header
            PDCRYPT3_H2C h2c = new PDCRYPT3_H2C();
            h2c.read(packet);

            // HandshakeData

            PDCRYPT3_HANDSHAKE_DATA4_H2C hsData = new PDCRYPT3_HANDSHAKE_DATA4_H2C();
            hsData.read(packet, h2c.getSize());

            // Handshake details

            PDCRYPT3_HANDSHAKE_H2C_DATA hsH2CData = new PDCRYPT3_HANDSHAKE_H2C_DATA();
            hsH2CData.read(packet, hsData);

            //Verify VDA R256 hs signature
            boolean result = verifyVDASignature(packet, hsH2CData.hostRS256Signature, h2c, hsData);

            if (!result) {
                LogFacade.logError(TAG, "VDA Host R256 signature verification failed");
                SessionUiController.getInstance().disconnect();
                return;
            }

            sessionKey = generateSessionKey(hsH2CData.hostEcPubKeyX, hsH2CData.hostEcPubKeyY, hsH2CData.hostNonce);
        } catch (Exception e) {
            LogFacade.logThrowable(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void initialize(Profile profile) throws ModuleException {
        // Must run before handlePacketPreConnect, because verification reads vdaAuthInfo.
        iv = KvlrCrypto.initializeIV();
        vdaAuthInfo = SecureConfiguration.getVdaAuthInfo(profile);
    }

    @Override
    public void reset() {
        // Only delegates to the base class; encrypted, sessionKey and the key material keep their
        // values.
        super.reset();
    }
}
