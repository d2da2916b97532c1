/*
 * Plays the host's side of a SecureICA key exchange and data exchange against a
 * SecureICAProtocolDriver. The test builds the host's Diffie-Hellman packet, feeds it in through
 * consumeData and reads the driver's reply from the write stream. It then derives the same secret
 * on the host side and builds an RC5 cipher from it. One Capture class serves as both write stream
 * and data consumer, so what the driver sends lands in written and what it passes up lands in
 * consumed.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.hdx.client.icaprofile.IcaProfile;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import org.junit.Test;

/**
 * The SecureICA driver agrees a Diffie-Hellman key with a host, then carries data both ways
 * in RC5, the host side keyed from the same agreement with the directions swapped.
 */
public class SecureICAProtocolDriverTest {

    /**
     * Shared by every Capture instance, since Capture is an inner class of this test.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream consumed = new ByteArrayOutputStream();

    @Test
    public void agreesAKeyWithTheHostAndCarriesDataInRc5BothWays() throws Exception {
        IcaProfile profile = new IcaProfile();
        profile.setProperty("EncryptionLevel", "5");
        SecureICAProtocolDriver driver = new SecureICAProtocolDriver();
        driver.initialize(profile);
        driver.setEnabled(true);
        driver.setWriteStream(new Capture());
        driver.setDataConsumer(new Capture());

        // The host's key pair; its parameters are sent BER-encoded and its public value Y as
        // big-endian bytes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(1024);
        KeyPair host = generator.generateKeyPair();
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("DH");
        parameters.init(((DHPublicKey) host.getPublic()).getParams());
        byte[] ber = parameters.getEncoded();
        byte[] hostValue = ((DHPublicKey) host.getPublic()).getY().toByteArray();

        // Layout: type byte 2, 22 bytes of 0x7f, four little-endian 16-bit fields, the encoded
        // parameters, then the public value. The offset fields count from byte 1: with 30 the
        // parameters start at 31, and with 30 plus their length the public value starts right
        // after them.
        byte[] packet = new byte[1 + 30 + ber.length + hostValue.length];
        packet[0] = 2;
        Arrays.fill(packet, 1, 23, (byte) 0x7f);
        writeInt16(packet, 23, 30 + ber.length);
        writeInt16(packet, 25, hostValue.length);
        writeInt16(packet, 27, 30);
        writeInt16(packet, 29, ber.length);
        System.arraycopy(ber, 0, packet, 31, ber.length);
        System.arraycopy(hostValue, 0, packet, 31 + ber.length, hostValue.length);
        driver.consumeData(packet, 0, packet.length, QosType.IcaTransportReliable);

        // The reply has type 3 in byte 0 and the client's public value from byte 7 to the end,
        // with its length little-endian in bytes 5 and 6; a 128-byte value reads 0x80, 0x00 there.
        byte[] reply = written.toByteArray();
        assertEquals(3, reply[0]);
        byte[] clientValue = Arrays.copyOfRange(reply, 7, reply.length);
        assertEquals(clientValue.length, (reply[5] & 0xff) | (reply[6] & 0xff) << 8);
        // Sign argument 1 reads the bytes as unsigned, so a value whose first byte has its top bit
        // set stays positive.
        DHPublicKeySpec clientKey = new DHPublicKeySpec(new BigInteger(1, clientValue),
                ((DHPublicKey) host.getPublic()).getParams().getP(), ((DHPublicKey) host.getPublic()).getParams().getG());
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(host.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(clientKey), true);
        byte[] material = agreement.generateSecret();
        // The host's cipher takes the same material with bytes 0-15 traded with 16-31 and bytes
        // 72-79 traded with 80-87.
        swap(material, 0, 16, 16);
        swap(material, 72, 80, 8);
        RC5 hostCipher = new RC5(new DiffieHellmanValues(material, new DiffieHellmanRC5Parameters(profile)), new RNG());

        byte[] fromHost = "from the host".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = hostCipher.encrypt(fromHost, 0, fromHost.length, 1);
        // The test puts 1 in the first byte before handing the packet to the driver; the driver's
        // own outgoing packets carry 1 there too, as the checks below show.
        sealed[0] = 1;
        driver.consumeData(sealed, 0, sealed.length, QosType.IcaTransportReliable);
        assertArrayEquals(fromHost, consumed.toByteArray());

        written.reset();
        byte[] toHost = "to the host, a longer line".getBytes(StandardCharsets.UTF_8);
        driver.writeBytes(toHost, 0, toHost.length);
        byte[] sent = written.toByteArray();
        assertEquals(1, sent[0]);
        // The plain word "host" must not appear anywhere in the bytes sent.
        assertFalse(new String(sent, StandardCharsets.ISO_8859_1).contains("host"));
        // Decrypting from offset 1 skips that first byte, leaving the cipher text alone.
        assertArrayEquals(toHost, hostCipher.decrypt(sent, 1, sent.length - 1));
    }

    /**
     * Writes the low 8 bits of value, then the next 8, little-endian: 300 becomes 0x2C, 0x01.
     */
    private static void writeInt16(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Exchanges two equal-length ranges of buffer through a copy of the first; the ranges must not
     * overlap.
     */
    private static void swap(byte[] buffer, int first, int second, int length) {
        byte[] held = Arrays.copyOfRange(buffer, first, first + length);
        System.arraycopy(buffer, second, buffer, first, length);
        System.arraycopy(held, 0, buffer, second, length);
    }

    /**
     * Both writeBytes forms go to written whatever the QoS type, and the end and warn callbacks do
     * nothing.
     */
    private class Capture implements WriteStream, DataConsumer {
        @Override
        public void writeBytes(byte[] buffer, int offset, int length) {
            written.write(buffer, offset, length);
        }

        @Override
        public void writeBytes(byte[] buffer, int offset, int length, QosType qosType) {
            written.write(buffer, offset, length);
        }

        @Override
        public void consumeData(byte[] data, int offset, int length, QosType type) {
            consumed.write(data, offset, length);
        }

        @Override
        public void endWriting(Throwable caught) {
        }

        @Override
        public void warn(Throwable t) {
        }

        @Override
        public void endConsuming(int status, Throwable t) {
        }
    }
}
