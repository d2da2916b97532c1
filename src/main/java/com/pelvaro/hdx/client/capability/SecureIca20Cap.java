/*
 * Parses a secure ICA capability block (size, version, policy, a declared count of
 * key-exchange/cipher pairs, and the pairs themselves) and rebuilds a block with getBytes.
 * negotiate copies the peer's instance, and the copy shares the peer's pair array rather than
 * duplicating it. toString lists every parsed pair.
 */
package com.pelvaro.hdx.client.capability;

public class SecureIca20Cap extends Capability
{
    /**
     * Starts at 12; the parsing constructor replaces it with the size field from the block, while
     * the copy constructor leaves it at 12.
     */
    private int capSize                 = 12;
    private int version;
    private int policy;
    private int keyExchCipherCount;
    private KeyExchCipher [] keyExchCiphers;
    
    public SecureIca20Cap(byte[] data, int offset)
    {
        // The two bytes at offset hold the block size, matching what getBytes writes into bytes 0
        // and 1.
        capSize             = Capability.readUInt2(data, offset);
        gID                 = 49; // secure ICA capability id
        version             = Capability.readUInt2(data, offset + 4);
        policy              = Capability.readUInt2(data, offset + 6);
        keyExchCipherCount  = Capability.readUInt2(data, offset + 8);
        
        // Bytes left for pairs after the 10-byte header, capped by both the declared size and the
        // end of the array.
        int available       = Math.min(capSize, data.length - offset) - 10;
        // One entry per two bytes, never more than the declared count and never below zero. Size
        // 14 with count 3 gives available 4 and 2 entries; a size below 10 gives a negative value
        // and 0 entries.
        int entries         = Math.max(0, Math.min(keyExchCipherCount, available / 2));
        
        this.keyExchCiphers = new KeyExchCipher[entries];
        
        for (int i = 0; i < entries; i++) {
            keyExchCiphers[i] = new KeyExchCipher(data[offset+10+i*2], data[offset+11+i*2]);
        }
    }
    
    /**
     * Copies the other instance's values through its getters; the pair array reference is shared
     * and capSize is not copied.
     */
    public SecureIca20Cap(SecureIca20Cap base) 
    {
        gID                 = 49;
        version             = base.getVersion();
        policy              = base.getPolicy();
        keyExchCipherCount  = base.getKeyExchCipherCount();
        keyExchCiphers      = base.getKeyExchCiphers();
    }
    
    @Override
    public boolean equals(Capability cap)
    {
        // Compares version, policy and the declared pair count; the pair contents and the size are
        // ignored.
        return (    (cap instanceof SecureIca20Cap) &&
                    ((SecureIca20Cap)cap).version   == version &&
                    ((SecureIca20Cap)cap).policy    == policy &&
                    ((SecureIca20Cap)cap).keyExchCipherCount   == keyExchCipherCount);
    }
    
    @Override
    public byte[] getBytes()
    {
        // capSize must be at least 12 or the writes below throw ArrayIndexOutOfBoundsException;
        // any bytes past index 11 stay zero.
        byte [] bytes = new byte[capSize];
        
        bytes[0] = (byte)capSize;
        bytes[1] = (byte)(capSize >> 8);

        int id = gID;
        bytes[2] = (byte)(id & 0x000000FF);
        bytes[3] = (byte)((id >>> 8) & 0x000000FF);
        
        int v = version;
        bytes[4] = (byte)(v & 0x000000FF);
        bytes[5] = (byte)((v >>> 8) & 0x000000FF);
        
        int p = policy;
        bytes[6] = (byte)(p & 0x000000FF);
        bytes[7] = (byte)((p >>> 8) & 0x000000FF);
        
        int k = keyExchCipherCount;
        bytes[8] = (byte)(k & 0x000000FF);
        bytes[9] = (byte)((k >>> 8) & 0x000000FF);        

        // first key exchange / cipher pair, both schemes fixed at 2
        bytes[10] = 2;
        // Only this one fixed pair is written, whatever pairs were parsed or the count in bytes
        // 8–9 says.
        bytes[11] = 2;
        
        
        return bytes;
    }

    public int getID()
    {
        return gID;
    }

    public int getKeyExchCipherCount()
    {
        return keyExchCipherCount;
    }

    public KeyExchCipher [] getKeyExchCiphers()
    {
        return keyExchCiphers;
    }

    public int getPolicy()
    {
        return policy;
    }

    public int getVersion() 
    {
        return version;
    }

    public Capability negotiate(Capability cap)
    {
        if( !(cap instanceof SecureIca20Cap))
            return null;
        // The local instance is ignored; the result is a copy of the peer's.
        return new SecureIca20Cap((SecureIca20Cap)cap);
    }
    
    public int size() 
    {
        return capSize;
    }
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        
        buf.append("SecureIca20Cap: version=");
        buf.append(version);
        buf.append(", policy=");
        buf.append(policy);
        buf.append(", keyExchCipherCount=");
        buf.append(keyExchCipherCount);
        
        buf.append(", keyExchCiphers=[");        
        for (KeyExchCipher kec : keyExchCiphers) {
            buf.append(kec.toString());
            buf.append(", ");
        }
        
        // Drops the trailing ", " the loop leaves after the last pair when at least one was
        // appended.
        if (keyExchCiphers.length > 0) {
            buf.setLength(buf.length() - 2);
        }
        
        buf.append("]");
        
        return buf.toString();
    }
    
    /**
     * Inner, non-static class holding one key-exchange scheme byte and one cipher scheme byte
     * exactly as read from the block.
     */
    class KeyExchCipher 
    {
        private byte keyExchScheme;
        private byte cipherScheme;
        
        public KeyExchCipher (byte keyExchScheme, byte cipherScheme) {
            this.keyExchScheme = keyExchScheme;
            this.cipherScheme  = cipherScheme;
        }
        
        public byte getCipherScheme() {
            return cipherScheme;
        }

        public byte getKeyExchScheme() {
            return keyExchScheme;
        }
        
        public String toString() {
            return "keyExchScheme=" + keyExchScheme + ", cipherScheme=" + cipherScheme;
        }
    }
}
