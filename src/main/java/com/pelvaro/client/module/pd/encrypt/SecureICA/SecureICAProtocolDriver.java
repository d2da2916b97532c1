/*
 * Frames the traffic of a SecureICA protocol-driver layer with a one-byte header, between the
 * stream below (gWriteStream) and the consumer above (gConsumer). When enabled, incoming reliable
 * packets are dispatched on that header. Header 0 is plain data, allowed only before key set-up,
 * and 1 is RC5-encrypted data. Header 2 carries the server's key block: it is checked for
 * strength, answered with our public value and used to build the RC5 keys. Headers 4 and 5 are
 * mode changes, which verify a command against the shared secret, acknowledge it and install new
 * IVs. initialize must run first, and encrypted or mode-change packets need a prior header-2
 * packet. Unreliable-transport data bypasses the layer in both directions.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.net.ProtocolException;

public final class SecureICAProtocolDriver extends ProtocolDriver
{
    public static final int ZERO = 0;
    private static final boolean DEFAULT_ENABLED = false;
    private static final ProtocolDriverParameters MODULE_PARAMETERS = new ProtocolDriverParameters(
        "SecureICA", 1, 1, "PDCRYPT2", 11);

    private static int numInvocations = 0;

    private DH f_DH;
    private RC5 f_RC5;
    private DiffieHellmanValues f_DiffieHellmanValues;
    private ServerKeyBlock f_A_B_P1;
    private DiffieHellmanRC5Parameters f_RequestedCrypto;
    /**
     * Stays true until setUpCrypto runs and becomes true again on reset; while it is false,
     * header-0 packets are rejected.
     */
    private boolean f_DataCanBeUnencrypted = true;
    private Object lock = new Object();
    /**
     * Set by setUpCrypto; it selects the encrypted path in writeBytes.
     */
    private boolean f_EncryptOn = false;
    private RNG f_RNG;

    public SecureICAProtocolDriver()
    {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
        try
        {
            f_RNG = new RNG();
        } catch (CryptoException ex)
        {
        }
    }

    private boolean aberrantBehaviourInCaseOfZeroBitKeys()
    {
        // Only at requested encryption level 10 does changeMode reinstall keys for the new mode
        // before decrypting; otherwise the current keys decrypt the mode-change payload.
        return f_RequestedCrypto.getEncryptionLevel() == 10;
    }

    private synchronized void changeMode(byte mode, byte[] data, int offset, int length) throws Exception
    {
        if (aberrantBehaviourInCaseOfZeroBitKeys())
        {
            f_DiffieHellmanValues.setMode(mode);
            f_RC5.initKeys(f_DiffieHellmanValues);
        }
        processSrvModeChangeBuf(mode, f_RC5.decrypt(data, offset, length));
    }

    private static boolean checkCommand(byte sent[], byte received[], byte secretKeyData[])
    {
        // Passes only if all three arrays have the same length and each sent[i] XOR received[i]
        // equals secretKeyData[i]. For example, 0x0F XOR 0xF0 = 0xFF must match the expected byte.
        int len = secretKeyData.length;
        if (sent.length != len || received.length != len)
        {
            return false;
        }
        for (int i = 0; i < len; i++)
        {
            if ((sent[i] ^ received[i]) != secretKeyData[i])
            {
                return false;
            }
        }
        return true;
    }

    private void checkMode(byte mode) throws ProtocolException
    {
        // These are the same values as the auth (4) and data (5) packet headers that handlePacket
        // routes to changeMode.
        if (mode != 4 && mode != 5)
        {
            throw new ProtocolException("Bad SecureICA mode: " + mode);
        }
    }

    private boolean cryptoStrengthOK(byte[] data, int offset, int length)
    {
        DiffieHellmanRC5Parameters serverCrypto = new DiffieHellmanRC5Parameters(data, offset, length);
        // The offer is refused when isLargerThan reports the server's parameters as larger than
        // those requested from the profile.
        return !serverCrypto.isLargerThan(f_RequestedCrypto);
    }

    private void extractServerParameters(byte[] data, int offset, int length)
    {
        f_A_B_P1 = new ServerKeyBlock(data, offset, length);
    }

    private void generateAndSendPublicValue() throws Exception
    {
        byte[][] authBlock = new byte[][] { f_A_B_P1.getAuthBlock() };
        byte[] primeBlock = f_A_B_P1.getPrimeBlock();
        f_DH = new DH(authBlock, primeBlock, f_RNG);
        byte[] publicValue = f_DH.generatePublicKey();
        int publicValueSize = publicValue.length;
        byte[] HEADER = new byte[] { 3 };
        // Packet: header byte, three 16-bit fields (1, 6, value size), then the public value
        int packetSize = 7 + publicValueSize;
        byte[] packet = new byte[packetSize];
        int writeOffset = 0;
        packet[writeOffset++] = HEADER[0];
        writeOffset = LittleEndianUtils.writeInt16At(packet, writeOffset, 1);
        writeOffset = LittleEndianUtils.writeInt16At(packet, writeOffset, 6);
        writeOffset = LittleEndianUtils.writeInt16At(packet, writeOffset, publicValueSize);
        System.arraycopy(publicValue, 0, packet, writeOffset, publicValueSize);
        gWriteStream.writeBytes(packet, 0, packet.length);
    }

    private void handleAuthPacket(byte[] data, int offset, int length) throws Exception
    {
        changeMode((byte) 4, data, offset, length);
    }

    private void handleDataPacket(byte[] data, int offset, int length) throws Exception
    {
        changeMode((byte) 5, data, offset, length);
    }

    private void handleEncryptedPacket(byte[] data, int offset, int length, QosType qosType) throws Exception
    {
        // Needs f_RC5, which is built only after a public-key packet has been handled.
        byte[] subPacket = f_RC5.decrypt(data, offset, length);
        gConsumer.consumeData(subPacket, 0, subPacket.length, qosType);
    }

    private void handleNotEncryptedPacket(byte[] data, int offset, int length, QosType qosType) throws Exception
    {
        if (!f_DataCanBeUnencrypted)
        {
            throw new ProtocolException("Data should be encrypted");
        }
        gConsumer.consumeData(data, offset, length, qosType);
    }

    private void handlePacket(byte[] data, int offset, int length, QosType qosType) throws Exception
    {
        // The first byte selects the handler; the remaining length-1 bytes are passed on.
        byte header = data[offset++];
        length--;
        switch (header)
        {
            case 5:
                handleDataPacket(data, offset, length);
                break;
            case 4:
                handleAuthPacket(data, offset, length);
                break;
            case 1:
                handleEncryptedPacket(data, offset, length, qosType);
                break;
            case 0:
                handleNotEncryptedPacket(data, offset, length, qosType);
                break;
            case 2:
                handlePublicKeyPacket(data, offset, length);
                break;
            default:
                throw new ProtocolException("Unrecognised SecureICA header: " + header);
        }
    }

    private synchronized void handlePublicKeyPacket(byte[] data, int offset, int length) throws Exception
    {
        // Steps run in a fixed order: check strength, store the server block, send our public
        // value, then derive the shared secret, which needs the DH object made while sending.
        if (!cryptoStrengthOK(data, offset, length))
        {
            throw new ProtocolException("Crypto offered by server is too weak");
        }
        extractServerParameters(data, offset, length);
        generateAndSendPublicValue();
        setUpCrypto();
    }

    private void processSrvModeChangeBuf(byte mode, byte[] plainData) throws Exception
    {
        checkMode(mode);
        byte[] encryptInitVector = new byte[8];
        byte[] decryptInitVector = new byte[8];
        byte[] receivedCommand = new byte[8];
        byte[] correctCommand = new byte[8];

        // Decrypted layout: bytes 1-8 are the decrypt IV, 9-16 the encrypt IV, 17-24 the received
        // command and 25-32 the expected result. A shorter buffer makes arraycopy throw.
        System.arraycopy(plainData, 1, decryptInitVector, 0, 8);
        System.arraycopy(plainData, 9, encryptInitVector, 0, 8);
        System.arraycopy(plainData, 17, receivedCommand, 0, 8);
        System.arraycopy(plainData, 25, correctCommand, 0, 8);

        // The received command XORed with the shared secret must equal the expected bytes, so the
        // secret must be exactly 8 bytes long.
        if (!checkCommand(receivedCommand, f_DiffieHellmanValues.getSecret(), correctCommand))
        {
            throw new ProtocolException("Invalid mode change command");
        }
        // The acknowledgement goes out before toggleKeysAndIVs switches keys and IVs.
        sendAcknowledgement(mode);
        toggleKeysAndIVs(mode, encryptInitVector, decryptInitVector);
    }

    private void sendAcknowledgement(byte mode) throws Exception
    {
        byte[] data = new byte[] { mode };
        // Sent as a single raw byte with no framing header.
        gWriteStream.writeBytes(data, 0, data.length);
    }

    private void setUpCrypto() throws CryptoException
    {
        byte[] sharedValue = f_DH.computeSharedSecret();
        // Keys come from the shared secret and the requested parameters. After this, plain packets
        // are refused and writes are encrypted.
        f_DiffieHellmanValues = new DiffieHellmanValues(sharedValue, f_RequestedCrypto);
        f_RC5 = new RC5(f_DiffieHellmanValues, f_RNG);
        f_DataCanBeUnencrypted = false;
        f_EncryptOn = true;
    }

    private void toggleKeysAndIVs(byte mode, byte[] encryptVector, byte[] decryptVector) throws Exception
    {
        f_DiffieHellmanValues.setMode(mode);
        f_DiffieHellmanValues.setEncryptInitVector(encryptVector);
        f_DiffieHellmanValues.setDecryptInitVector(decryptVector);
        // Rebuilds both ciphers so that the next encrypt and decrypt use the new IVs.
        f_RC5.initKeys(f_DiffieHellmanValues);
    }

    @Override
    public void addInitResponseData(PatchableOutputStream outputStream)
    {
        // Needs initialize to have set f_RequestedCrypto.
        f_RequestedCrypto.writeTo(outputStream);
    }

    @Override
    public void consumeData(byte[] data, int offset, int length, QosType qosType) throws Exception
    {
        // Unreliable-transport data skips the layer whether or not it is enabled.
        if (qosType == QosType.IcaTransportUnreliable)
        {
            gConsumer.consumeData(data, offset, length, qosType);
        } else if (getEnabled())
        {
            handlePacket(data, offset, length, qosType);
        } else
        {
            gConsumer.consumeData(data, offset, length, qosType);
        }
    }

    @Override
    public void initialize(Profile profile) throws ModuleException
    {
        try
        {
            f_RequestedCrypto = new DiffieHellmanRC5Parameters(profile);
        } catch (CryptoException cryptoException)
        {
            // A bad profile setting makes module set-up fail.
            throw new FatalModuleException(cryptoException, this);
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        // Uses the values from the last key exchange, then rebuilds the ciphers and allows plain
        // packets again.
        f_DiffieHellmanValues.markDisconnected();
        f_DataCanBeUnencrypted = true;
        try
        {
            f_RC5.initKeys(f_DiffieHellmanValues);
        } catch (CryptoException cryptoException)
        {
        }
    }

    @Override
    public synchronized void writeBytes(byte[] data, int offset, int length) throws Exception
    {
        if (!getEnabled())
        {
            gWriteStream.writeBytes(data, offset, length);
        } else
        {
            if (f_EncryptOn)
            {
                // encrypt reserves one leading byte, which is then set to header 1.
                byte[] encryptedPacket = f_RC5.encrypt(data, offset, length, 1);
                encryptedPacket[0] = 1;
                gWriteStream.writeBytes(encryptedPacket, 0, encryptedPacket.length);
            } else
            {
                // The plain path needs one free byte before offset for header 0. At offset 0 the
                // data is copied, e.g. 10 bytes go into an 11-byte array and all 11 are written
                // from index 0. Otherwise the caller's byte at offset-1 is overwritten.
                if (offset < 1)
                {
                    byte[] newData = new byte[length + 1];
                    System.arraycopy(data, offset, newData, 1, length);
                    data = newData;
                    offset = 1;
                }
                data[offset - 1] = 0;
                gWriteStream.writeBytes(data, offset - 1, length + 1);
            }
        }
    }

    @Override
    public synchronized void writeBytes(byte[] data, int offset, int length, QosType qosType) throws Exception
    {
        if (qosType == QosType.IcaTransportUnreliable)
        {
            // Other QoS types are framed through the three-argument writeBytes, which does not
            // pass the QoS type on.
            super.writeBytes(data, offset, length, qosType);
        } else
        {
            writeBytes(data, offset, length);
        }
    }
}
