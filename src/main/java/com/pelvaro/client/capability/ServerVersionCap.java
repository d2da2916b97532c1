/*
 * Describes the server's platform as three 16-bit fields under ID 13 in a 10-byte record: family,
 * family version and variant. An instance is built empty or parsed from a received record, and its
 * fields are exposed through getters; the constants give known values for them. The capability is
 * never negotiated, since negotiate returns null for any input.
 */
package com.pelvaro.client.capability;

public final class ServerVersionCap extends Capability
{
    public static final int SERVER_VARIANT_TSE = 1;
    public static final int SERVER_VARIANT_WIN2K = 2;
    public static final int SERVER_VARIANT_SOLARIS_INTEL = 0x8001;
    public static final int SERVER_VARIANT_SOLARIS_SPARC = 0x8002;
    public static final int SERVER_VARIANT_AIX = 0x8003;
    public static final int SERVER_VARIANT_HPUX = 0x8004;
    public static final int SERVER_VARIANT_LINUX = 0x8005;
    
    public static final int SERVER_FAMILY_UNIX_1x1_FR1 = 1;
    
    /**
     * The family-version constants reuse the value 1 across families, so a version is only
     * distinguished when read together with serverFamily.
     */
    public static final int SERVER_FAMILY_WINDOWS_XP10FR1 = 1;
    public static final int SERVER_FAMILY_WINDOWS_XP10FR2 = 2;
    
    public static final int SERVER_FAMILY_WINDOWS  = 1;
    public static final int SERVER_FAMILY_UNIX = 2;

    private static final int SIZE = 10; // CapabilityLength(2) > CapabilityID(2) > Data/ServerFamily(2) + ServerFamiliyVersion(2) + ServerVariant(2)
    
    private int serverFamily;
    private int serverFamilyVersion;
    private int serverVariant;
    /**
     * Every field starts at 0, which matches none of the family or variant constants.
     */
    public ServerVersionCap()
    {
        super();
        gID = 13;
        serverFamily = 0;
        serverFamilyVersion = 0;
        serverVariant = 0;
    }

    /**
     * offset is the start of the record; the three fields follow the 4-byte header at offsets 4, 6
     * and 8.
     */
    public ServerVersionCap(byte[] bytes, int offset)
    {
        super();
        
        gID = 13;
        serverFamily = readUInt2(bytes, 4 + offset);
        serverFamilyVersion = readUInt2(bytes, 6 + offset);
        serverVariant = readUInt2(bytes, 8 + offset);
    }
    
    @Override
    public boolean equals(Capability other)
    {       
        boolean ret = false;
        if (other instanceof ServerVersionCap)
        {
            ServerVersionCap cap = (ServerVersionCap)other;
            // gID is not compared, only the three data fields.
            ret = ( (cap.serverFamily==serverFamily) && (cap.serverFamilyVersion==serverFamilyVersion) && (cap.serverVariant==serverVariant) );            
        }
        return ret;
    }

    @Override
    public byte[] getBytes()
    {
        byte bytes[] = new byte[SIZE];
        int offset = 0;     
        
        int c = SIZE;
        bytes[offset++] = (byte)c;
        bytes[offset++] = 0;
        c = gID;
        bytes[offset++] = (byte)c;
        bytes[offset++] = 0;
        
        c = serverFamily;
        bytes[offset++] = (byte)c;
        // Each field is written low byte first. The arithmetic shift still yields the right high
        // byte for values up to 0xFFFF; for example, 0x8005 becomes 0x05 0x80.
        bytes[offset++] = (byte)(c >> 8);           
        c = serverFamilyVersion;
        bytes[offset++] = (byte)c;
        bytes[offset++] = (byte)(c >> 8);           
        c = serverVariant;
        bytes[offset++] = (byte)c;
        bytes[offset++] = (byte)(c >> 8);   
        
        return bytes;
    }

    @Override
    public int getID()
    {
        return gID;
    }
    
    public int getServerFamily()
    {
        return serverFamily;
    }
    public int getServerFamilyVersion()
    {
        return serverFamilyVersion;
    }
    public int getServerVariant()
    {
        return serverVariant;
    }

    @Override
    public Capability negotiate(Capability other)
    {
        // Returns null regardless of other.
        return null;
    }

    @Override
    public int size()
    {
        return SIZE;
    }
}
