package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JA_FIPS186DSAKeyGenPRNG extends JSAFE_Object implements Cloneable, Serializable {
    private static final byte[] theQ = {-78, 13, -80, -79, 1, -33, 12, 102, 36,
-4, 19, -110, -70, 85, -9, 125, 87, 116, -127, -27};


    private static final byte[] demoXKEY = new byte[20];
    // This is a sample of a seed that NIST give in the examples in its spec.
    private static final byte[] nistXKEY = {0x12, 0x34, 0x56, 0x78, (byte)0x90, 0x12, 0x34, 0x56, 0x78, (byte)0x90,
                                     0x12, 0x34, 0x56, 0x78, (byte)0x90, 0x12, 0x34, 0x56, 0x78, (byte)0x90};

    protected static final byte[] sampleXKEY = new byte[20];

    /**
     * Kept all zero. It supplies the 44 bytes that pad a 20-byte input to one 64-byte SHA-1 block,
     * and it is the source used to wipe temporary arrays.
     */
    private byte[] padBuffer = new byte[44];


    private JCMPInt valueToReduce = null;
    private JCMPInt reducedValue = null;

    // The random seed given to us by the user.
    private byte[] XKEY = new byte[20];
    private transient ObfuscatorItem XKEY_OI = null;

    // The modulus q that the generated values are reduced by.
    private JCMPInt jcmpQ;

    // The digester we use for the modular hashing.
    protected JA_SHA1 digester;

    // Zero the padding buffer.
    protected JA_FIPS186DSAKeyGenPRNG() {
        // This constructor leaves jcmpQ, digester and the seed unset, so only clone fills them in
        // afterwards.
        for (int i = 0; i < padBuffer.length; i++) padBuffer[i] = (byte)0;
    }

    /**
     * Creates the generator with the given 20-byte seed; a null seed leaves the seed unset.
     */
    public JA_FIPS186DSAKeyGenPRNG(byte[] seed) throws JSAFE_InvalidParameterException {
        this();
        jcmpQ = new JCMPInt();
        jcmpQ.setValue(theQ, 0, theQ.length);

        valueToReduce = new JCMPInt();
        reducedValue = new JCMPInt();

        digester = initDigester();
        if (seed != null) {
            if (seed.length != 20)
                throw new JSAFE_InvalidParameterException("The seed should be precisely 20 bytes long");

            System.arraycopy(seed, 0, XKEY, 0, 20);
            // XKEY_OI is set only here and in restoreAfterDeserialization, so generating bytes
            // needs an object built with a non-null seed.
            XKEY_OI = JSAFE_Obfuscator.register(XKEY);
        }
    }
    
    private void deobfuscate() {
        XKEY_OI.deobfuscate();
    }
    
    public static void main(String[] args) {
        byte[] rn = new byte[128];
        JA_FIPS186DSAKeyGenPRNG r = null;
        try {
            r = new JA_FIPS186DSAKeyGenPRNG(nistXKEY);
        } catch (JSAFE_InvalidParameterException e) {
            e.printStackTrace();
        }
        
        r.generateRandomBytes(rn, 0, 128);
        
        int count = 0;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 8; j++) {
                // Bytes are signed in Java, so adding 256 to negative values gives 0 to 255; for
                // example -1 becomes 255 and prints as "ff".
                int b = (int)rn[count];
                if (b<0) {
                    b = b+256;
                }
                System.out.print(Integer.toHexString(b) + " ");
                count++;
            }
            
            System.out.println();
        }
        
    }
    
    private void obfuscate() {
        XKEY_OI.obfuscate();
    }
    
    private void prepareSerialization() {
        if (XKEY_OI != null) {
            XKEY_OI.deobfuscate();
        }
    }
    
    private void readObject(ObjectInputStream s) throws IOException {
        try {
            s.defaultReadObject();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        this.restoreAfterDeserialization();
    }
    
    private void restoreAfterDeserialization() {

        if (XKEY == null) {
            return;
        }
        XKEY_OI = JSAFE_Obfuscator.register(XKEY);
        XKEY_OI.obfuscate();
    }
    
    private void restoreAfterSerialization() {
        if (XKEY_OI != null) {
            XKEY_OI.obfuscate();
        }
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        this.prepareSerialization();
        s.defaultWriteObject();
        this.restoreAfterSerialization();
    }
    
    public void clearSensitiveData() {
        if (digester != null) {
            digester.clearSensitiveData();
        }

        JSAFE_Obfuscator.overwrite(XKEY);
        JSAFE_Obfuscator.deregister(XKEY, XKEY_OI);
        JSAFE_Obfuscator.deregister(XKEY, XKEY_OI);

    }

    public Object clone() throws CloneNotSupportedException {
        JA_FIPS186DSAKeyGenPRNG clone = newEmptyObject();

        if (digester != null) {
            clone.digester = (JA_SHA1)digester.clone();
        }

        // q never changes after construction, so the clone shares the same instance instead of
        // holding its own copy.
        clone.jcmpQ = jcmpQ;

        if (valueToReduce != null) {
            clone.valueToReduce = (JCMPInt)valueToReduce.clone();
        }

        if (reducedValue != null) {
            clone.reducedValue = (JCMPInt)reducedValue.clone();
        }

        if (XKEY_OI != null) {
            clone.XKEY = (byte[])JSAFE_Obfuscator.copy(XKEY, XKEY_OI);
            clone.XKEY_OI = JSAFE_Obfuscator.getObfuscatorItem(clone.XKEY);
        }

        return clone;
    }

    /**
     * Generates a block of at most 20 bytes into dst and advances the seed by
     * adding the generated value plus one to it.
     */
    protected int generateBlock(int size, byte[] xKey, byte[] dst, int dstIndex) {
        // Each call yields at most one 20-byte block; the return value tells the caller how many
        // bytes were written.
        if (size >= 20) size = 20;

        byte[] temp = modQGHash(xKey);
        System.arraycopy(temp, 0, dst, dstIndex, size);

        // Computes xKey = (xKey + temp + 1) mod 2^160, going from the last byte (least
        // significant) to the first. For example, if the last bytes are 0xFF and 0x01, then c = 1
        // + 1 + 255 = 257, the byte becomes 0x01 and a carry of 1 moves left. Any carry out of the
        // first byte is dropped.
        int c = 1;
        for (int i = 19; i >= 0; i--) {
            c += ((int)temp[i] & 0xff) + ((int)xKey[i] & 0xff);
            xKey[i] = (byte)(c);
            c = c >>> 8;
        }

        System.arraycopy(padBuffer, 0, temp, 0, 20);


        return size;
    }

    /**
     * Generate a bunch of random bytes.
     *
     */
    public void generateRandomBytes(byte[] dst, int outStart, int size) {
        deobfuscate();
        while (size > 0) {
            int ret = generateBlock(size, XKEY, dst, outStart);
            size = size - ret;

            // Stepping by a full 20 bytes is correct because only the last block can be short. For
            // example, size 45 gives blocks of 20, 20 and 5.
            outStart = outStart + 20;
        }
        // Resets the digester so that no hash state stays behind after the call.
        digester.digestInit();
        obfuscate();
    }

    public String getAlgorithm() {
        return "JA_FIPS186DSAKeyGenPRNG";
    }

    /**
     * Changeable by subclasses, to supply their own digester.
     */
    protected JA_SHA1 initDigester() {
        return new JA_SHA1();
    }

    /**
     * Hashes the given bytes, zero-padded to one SHA-1 block, and returns the
     * resulting state reduced mod q as 20 bytes.
     */
    protected byte[] modQGHash(byte[] data) {
        try {
            digester.digestInit();

            digester.digestUpdate(data, 0, data.length);

            // With a 20-byte seed this is 44 bytes, which is exactly padBuffer's length, so the
            // digester sees one full 64-byte block.
            int padBufferSize = 64 - data.length;
            digester.digestUpdate(padBuffer, 0, padBufferSize);

            byte[] h = new byte[20];
            // Reads the internal state after that single block rather than finishing the digest
            // with SHA-1's length padding.
            digester.getState(h, 0);

            JCMPInt hashValue = new JCMPInt();
            hashValue.setValue(h, 0, 20);
            JCMPInt reduced = new JCMPInt();
            hashValue.modReduce(jcmpQ, reduced);

            // need to clean up the original h
            System.arraycopy(padBuffer, 0, h, 0, 20);

            // The reduced value is less than q, so it always fits in 20 bytes; smaller values are
            // left-padded with zeros.
            byte[] ret = reduced.toFixedLenOctetString(20);

            return ret;
        } catch (JSAFE_Exception e) {
            return new byte[20];
        } finally {
            if (valueToReduce != null) {
                valueToReduce.clearSensitiveData();
            }

            if (reducedValue != null) {
                reducedValue.clearSensitiveData();
            }
        }
    }

    protected JA_FIPS186DSAKeyGenPRNG newEmptyObject() {
        return new JA_FIPS186DSAKeyGenPRNG();
    }
}
