/*
 * Maps binary handshake records and encrypted-data frames to plain Java objects that either parse
 * themselves from a byte array or write themselves to a stream. On input, PDCRYPT3_H2C.read parses
 * a 17-byte header. PDCRYPT3_HANDSHAKE_DATA4_H2C.read then takes eleven index and byte-count
 * pairs, and PDCRYPT3_HANDSHAKE_H2C_DATA.read uses those pairs to slice keys, nonces, capabilities
 * and signature fields, so the pair table must be read first. On output,
 * PDCRYPT3_HANDSHAKE_DATA4_C2H writes a six-value table, and EncryptDataUnit frames ciphertext,
 * nonce and GCM tag as typed fields.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA20;

import com.pelvaro.hdx.client.capability.SecureIca20Cap;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ProtocolStructures {

    public static class MODULE_H2C {
        public short byteCount;
        public byte moduleCount;
        public byte moduleClass;
        public byte versionL;
        public byte versionH;
        public byte version;
        public byte pad1;

        /**
         * Reads an eight-byte record: a two-byte count at 0–1 and six single bytes at 2–7; data
         * shorter than 8 bytes makes the data[7] access throw ArrayIndexOutOfBoundsException.
         */
        public void read(byte[] data) {
            this.byteCount = LittleEndianUtils.readInt16At(data, 0);
            this.moduleCount = data[2];
            this.moduleClass = data[3];
            this.versionL = data[4];
            this.versionH = data[5];
            this.version = data[6];
            this.pad1 = data[7];
        }
    }

    /**
     * Twelve bytes: the module header at 0–7, pdClass at 8 and three pad bytes at 9–11.
     */
    public static class PD_H2C {

        public MODULE_H2C module_h2C;
        public byte pdClass;
        public byte[] pad1;

        /**
         * Allocates the nested header and the 3-byte pad so read can fill them in place.
         */
        PD_H2C() {
            this.module_h2C = new MODULE_H2C();
            this.pad1 = new byte[3];
        }

        public void read(byte[] data) {
            this.module_h2C.read(data);
            this.pdClass = data[8];
            this.pad1[0] = data[9];
            this.pad1[1] = data[10];
            this.pad1[2] = data[11];
        }
    }

    public static class PDCRYPT3_HANDSHAKE_H2C {
        public short handshakeId;
        public short byteCount;

        /**
         * Reads fixed absolute positions 13 and 15, so data must be the whole message from the
         * module header on, not a slice; byteCount comes first in the data although it is declared
         * second.
         */
        public void read(byte[] data) {
            this.byteCount = LittleEndianUtils.readInt16At(data, 13);
            this.handshakeId = LittleEndianUtils.readInt16At(data, 15);
        }
    }

    public static class PDCRYPT3_H2C {
        PD_H2C PD;
        PDCRYPT3_HANDSHAKE_H2C CRYPT;
        byte encrypted;

        PDCRYPT3_H2C() {
            this.PD = new PD_H2C();
            this.CRYPT = new PDCRYPT3_HANDSHAKE_H2C();
        }

        /**
         * 17 = 12 bytes of PD_H2C + the encrypted flag at 12 + two 2-byte fields at 13–16.
         */
        int getSize() {
            return 17;
        }

        /**
         * Every part reads absolute positions, so call order does not change the result; data
         * needs at least 17 bytes.
         */
        public void read(byte[] data) {
            this.PD.read(data);
            this.encrypted = data[12];
            this.CRYPT.read(data);
        }
    }

    /**
     * Eleven pairs of two-byte fields, each an index and a byte count into the message, 44 bytes
     * from the given offset.
     */
    public static class PDCRYPT3_HANDSHAKE_DATA4_H2C {
        public short oHostEcPubKeyX;
        public short hostEcPubKeyXByteCount;
        public short oHostEcPubKeyY;
        public short hostEcPubKeyYByteCount;
        public short oHostNonce;
        public short hostNonceByteCount;
        public short oH2CCap;
        public short h2CCapByteCount;
        public short oC2HCap;
        public short c2HCapByteCount;
        public short oRS256PublicKey;
        public short rs256Publickeybytecount;
        public short oHostEcPubKeyXForHDXInsight;
        public short hostEcPubKeyXForHDXInsightByteCount;
        public short oHostEcPubKeyYForHDXInsight;
        public short hostEcPubKeyYForHDXInsightByteCount;
        public short oHostNonceForHDXInsight;
        public short hostNonceForHDXInsightByteCount;
        public short oHostRS256SignatureKid;
        public short hostRS256SignatureKidByteCount;
        public short oHostRS256Signature;
        public short hostRS256SignatureByteCount;

        /**
         * Pair k sits at offset + 4k and offset + 4k + 2; the fields are signed shorts, so a
         * stored value of 32768 or more reads back negative.
         */
        public void read(byte[] data, int offset) {
            this.oHostEcPubKeyX = LittleEndianUtils.readInt16At(data, offset);
            this.hostEcPubKeyXByteCount = LittleEndianUtils.readInt16At(data, offset + 2);
            this.oHostEcPubKeyY = LittleEndianUtils.readInt16At(data, offset + 4);
            this.hostEcPubKeyYByteCount = LittleEndianUtils.readInt16At(data, offset + 6);
            this.oHostNonce = LittleEndianUtils.readInt16At(data, offset + 8);
            this.hostNonceByteCount = LittleEndianUtils.readInt16At(data, offset + 10);
            this.oH2CCap = LittleEndianUtils.readInt16At(data, offset + 12);
            this.h2CCapByteCount = LittleEndianUtils.readInt16At(data, offset + 14);
            this.oC2HCap = LittleEndianUtils.readInt16At(data, offset + 16);
            this.c2HCapByteCount = LittleEndianUtils.readInt16At(data, offset + 18);
            this.oRS256PublicKey = LittleEndianUtils.readInt16At(data, offset + 20);
            this.rs256Publickeybytecount = LittleEndianUtils.readInt16At(data, offset + 22);
            this.oHostEcPubKeyXForHDXInsight = LittleEndianUtils.readInt16At(data, offset + 24);
            this.hostEcPubKeyXForHDXInsightByteCount = LittleEndianUtils.readInt16At(data, offset + 26);
            this.oHostEcPubKeyYForHDXInsight = LittleEndianUtils.readInt16At(data, offset + 28);
            this.hostEcPubKeyYForHDXInsightByteCount = LittleEndianUtils.readInt16At(data, offset + 30);
            this.oHostNonceForHDXInsight = LittleEndianUtils.readInt16At(data, offset + 32);
            this.hostNonceForHDXInsightByteCount = LittleEndianUtils.readInt16At(data, offset + 34);
            this.oHostRS256SignatureKid = LittleEndianUtils.readInt16At(data, offset + 36);
            this.hostRS256SignatureKidByteCount = LittleEndianUtils.readInt16At(data, offset + 38);
            this.oHostRS256Signature = LittleEndianUtils.readInt16At(data, offset + 40);
            this.hostRS256SignatureByteCount = LittleEndianUtils.readInt16At(data, offset + 42);
        }
    }

    public static class PDCRYPT3_HANDSHAKE_H2C_DATA {
        public byte[] hostEcPubKeyX;
        public byte[] hostEcPubKeyY;
        public byte[] hostEcPubKeyXForHDXInsight;
        public byte[] hostEcPubKeyYForHDXInsight;
        public byte[] hostNonce;

        public SecureIca20Cap ica20H2Ccap;

        public SecureIca20Cap ica20C2Hcap;
        public byte[] rs256Publickey;
        public byte[] hostNonceForHDXInsight;
        public byte[] hostRS256SignatureKid;
        public byte[] hostRS256Signature;

        /**
         * Each field is Arrays.copyOfRange(data, index, index + count), with indices counted from
         * the start of this same array. Example: oHostNonce 100 and hostNonceByteCount 32 copy
         * bytes 100–131. An end past the array is zero-padded, while a start past it or a negative
         * index throws.
         */
        public void read(byte[] data, PDCRYPT3_HANDSHAKE_DATA4_H2C handshakeDataH2C) {
            this.hostEcPubKeyX = Arrays.copyOfRange(data, handshakeDataH2C.oHostEcPubKeyX, handshakeDataH2C.hostEcPubKeyXByteCount + handshakeDataH2C.oHostEcPubKeyX);
            this.hostEcPubKeyY = Arrays.copyOfRange(data, handshakeDataH2C.oHostEcPubKeyY, handshakeDataH2C.hostEcPubKeyYByteCount + handshakeDataH2C.oHostEcPubKeyY);
            this.hostNonce = Arrays.copyOfRange(data, handshakeDataH2C.oHostNonce, handshakeDataH2C.hostNonceByteCount + handshakeDataH2C.oHostNonce);
            byte[] byteh2c = Arrays.copyOfRange(data, handshakeDataH2C.oH2CCap, handshakeDataH2C.h2CCapByteCount + handshakeDataH2C.oH2CCap);
            byte[] bytec2h = Arrays.copyOfRange(data, handshakeDataH2C.oC2HCap, handshakeDataH2C.c2HCapByteCount + handshakeDataH2C.oC2HCap);
            // Each capability slice is parsed by SecureIca20Cap from its own index 0.
            this.ica20H2Ccap = new SecureIca20Cap(byteh2c, 0);
            this.ica20C2Hcap = new SecureIca20Cap(bytec2h, 0);
            this.rs256Publickey = Arrays.copyOfRange(data, handshakeDataH2C.oRS256PublicKey, handshakeDataH2C.rs256Publickeybytecount + handshakeDataH2C.oRS256PublicKey);
            this.hostEcPubKeyXForHDXInsight = Arrays.copyOfRange(data, handshakeDataH2C.oHostEcPubKeyXForHDXInsight, handshakeDataH2C.hostEcPubKeyXForHDXInsightByteCount + handshakeDataH2C.oHostEcPubKeyXForHDXInsight);
            this.hostEcPubKeyYForHDXInsight = Arrays.copyOfRange(data, handshakeDataH2C.oHostEcPubKeyYForHDXInsight, handshakeDataH2C.hostEcPubKeyYForHDXInsightByteCount + handshakeDataH2C.oHostEcPubKeyYForHDXInsight);
            this.hostNonceForHDXInsight = Arrays.copyOfRange(data, handshakeDataH2C.oHostNonceForHDXInsight, handshakeDataH2C.hostNonceForHDXInsightByteCount + handshakeDataH2C.oHostNonceForHDXInsight);
            this.hostRS256SignatureKid = Arrays.copyOfRange(data, handshakeDataH2C.oHostRS256SignatureKid, handshakeDataH2C.hostRS256SignatureKidByteCount + handshakeDataH2C.oHostRS256SignatureKid);
            this.hostRS256Signature = Arrays.copyOfRange(data, handshakeDataH2C.oHostRS256Signature, handshakeDataH2C.hostRS256SignatureByteCount + handshakeDataH2C.oHostRS256Signature);
        }
    }

    /**
     * Index and byte count for X, Y and nonce, which must be set before write.
     */
    public static class PDCRYPT3_HANDSHAKE_DATA4_C2H {
        public short oClientEcPubKeyX;
        public short clientEcPubKeyXByteCount;
        public short oClientEcPubKeyY;
        public short clientEcPubKeyYByteCount;
        public short oClientNonce;
        public short clientNonceByteCount;

        /**
         * 12 = six two-byte fields.
         */
        public int getSize() {
            return 12;
        }

        /**
         * Writes the fields in declaration order through LittleEndianUtils.writeInt16, matching
         * getSize.
         */
        public void write(PatchableOutputStream stream) {
            LittleEndianUtils.writeInt16(stream, this.oClientEcPubKeyX);
            LittleEndianUtils.writeInt16(stream, this.clientEcPubKeyXByteCount);
            LittleEndianUtils.writeInt16(stream, this.oClientEcPubKeyY);
            LittleEndianUtils.writeInt16(stream, this.clientEcPubKeyYByteCount);
            LittleEndianUtils.writeInt16(stream, this.oClientNonce);
            LittleEndianUtils.writeInt16(stream, this.clientNonceByteCount);
        }
    }

    private ProtocolStructures() {
    }

    /**
     * KvlrCrypto.encrypt fills cipherText, authTag and nonce; length is set only by read2.
     */
    public static class EncryptDataUnit {
        byte[] cipherText;
        byte[] nonce;
        byte[] authTag;
        int length;
        /**
         * read2 takes the nonce and tag sizes from these fields, not from the size bytes in the
         * frame.
         */
        int nonceSize = 12;
        int sizeOfGCMTag = 16;

        /**
         * Counts what write emits: 3 bytes before the ciphertext and 2 each before nonce and tag.
         * Example: 100 ciphertext bytes, 12-byte nonce and 16-byte tag give 100 + 5 + 12 + 2 + 16
         * = 135.
         */
        int getLength() {
            return this.cipherText.length + 5 + this.nonce.length + 2 + this.authTag.length;
        }

        // Layout: type(1) length(2) cipher text, type(1) size(1) nonce, type(1) size(1) tag
        void read2(byte[] rawData, int from_offset) {
            // Type and size bytes are skipped unchecked. Example with from_offset 0 and length
            // 100: ciphertext at 3–102, nonce at 105–116, tag at 119–134, 135 bytes as getLength
            // gives.
            this.length = LittleEndianUtils.readInt16At(rawData, from_offset + 1);
            this.cipherText = Arrays.copyOfRange(rawData, from_offset + 3, this.length + from_offset + 3);
            this.nonce = Arrays.copyOfRange(rawData, ((from_offset + 3) + this.length) + 2, ((from_offset + 3) + this.length) + 2 + this.nonceSize);
            this.authTag = Arrays.copyOfRange(rawData, ((from_offset + 3) + this.length) + 2 + this.nonceSize + 2, ((from_offset + 3) + this.length) + 2 + this.nonceSize + 2 + this.sizeOfGCMTag);
        }

        /**
         * The size bytes are written as the constants 12 and 16, so the nonce must be 12 bytes and
         * the tag 16 for the frame to match and for read2 to parse it back; the ciphertext length
         * must fit in two bytes.
         */
        public void write(ByteArrayOutputStream to) throws IOException {
            to.write(1);
            LittleEndianUtils.writeInt16(to, this.cipherText.length);
            to.write(this.cipherText);
            to.write(2);
            to.write(12);
            to.write(this.nonce);
            to.write(3);
            to.write(16);
            to.write(this.authTag);
        }
    }
}
