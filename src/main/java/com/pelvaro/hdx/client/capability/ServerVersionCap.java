/*
 * Carries the server family, family version and variant as three 16-bit values. They are parsed
 * from a 10-byte block, or left at zero by the no-argument constructor, and exposed through
 * getters. negotiate does not combine anything; it returns null for every argument.
 */
package com.pelvaro.hdx.client.capability;

public final class ServerVersionCap extends Capability
{
    /**
     * SERVER_FAMILY_WINDOWS, SERVER_FAMILY_UNIX_1x1_FR1 and SERVER_FAMILY_WINDOWS_XP10FR1 all
     * equal 0x0001, so a raw value of 1 matches each of these names.
     */
    public static final int SERVER_FAMILY_WINDOWS        = 0x0001;

    public static final int SERVER_FAMILY_UNIX_1x1_FR1   = 0x0001;
    public static final int SERVER_FAMILY_UNIX           = 0x0002;
    public static final int SERVER_FAMILY_APPLE          = 0x0003;

    public static final int SERVER_FAMILY_WINDOWS_XP10FR1 = 0x0001;
    public static final int SERVER_FAMILY_WINDOWS_XP10FR2 = 0x0002;

    public static final int SERVER_VARIANT_TSE              = 0x0001;
    public static final int SERVER_VARIANT_WIN2K            = 0x0002;
    /**
     * Variants 0x8001 to 0x8005 have bit 0x8000 set, unlike SERVER_VARIANT_TSE and
     * SERVER_VARIANT_WIN2K.
     */
    public static final int SERVER_VARIANT_SOLARIS_INTEL    = 0x8001;
    public static final int SERVER_VARIANT_SOLARIS_SPARC    = 0x8002;
    public static final int SERVER_VARIANT_AIX              = 0x8003;
    public static final int SERVER_VARIANT_HPUX             = 0x8004;
    public static final int SERVER_VARIANT_LINUX            = 0x8005;

    private static final int SIZE = 10;

    private int serverFamily;
    private int serverFamilyVersion;
    private int serverVariant;

    /**
     * Method ServerVersionCap
     * @param data
     * @param offset
     */
    public ServerVersionCap(byte[] data, int offset)
    {
        gID                  = 13; // server version capability id
        // Reads three 2-byte fields at offsets 4, 6 and 8; the length and id bytes are skipped and
        // the id is fixed at 13.
        serverFamily         = Capability.readUInt2(data,offset+4);
        serverFamilyVersion  = Capability.readUInt2(data, offset+6);
        serverVariant        = Capability.readUInt2(data, offset+8);
    }
    
    /**
     * Constructor
     */
    public ServerVersionCap()
    {
        // All zeros, a value that matches none of the family or variant constants.
        gID                    = 13;
        serverFamily           = 0;
        serverFamilyVersion    = 0;
        serverVariant          = 0;
    }

    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        return (
                    (cap instanceof ServerVersionCap) &&
                    ((ServerVersionCap)cap).serverFamily == serverFamily &&
                    ((ServerVersionCap)cap).serverFamilyVersion == serverFamilyVersion &&
                    ((ServerVersionCap)cap).serverVariant == serverVariant
               );
    }

    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[SIZE];
    
    
        int id = gID;
        bytes[0] = SIZE;
        bytes[1] = 0;
        bytes[2] = (byte)id;
        bytes[3] = 0;
    
        int fam = serverFamily;
        int str = serverFamilyVersion;
        int var = serverVariant;
        // Each value takes two bytes, low byte first, and bits above 16 are dropped, e.g. family
        // 0x0002 gives bytes[4]=0x02, bytes[5]=0x00.
        bytes[4] = (byte)fam;
        bytes[5] = (byte)(fam >> 8);
        bytes[6] = (byte)str;
        bytes[7] = (byte)(str >> 8);
        bytes[8] = (byte)var;
        bytes[9] = (byte)(var >> 8);
    
        return bytes;
    }

    /**
     * Method getID.
     * @return int
     */
    public int getID()
    {
        return gID;
    }

    /**
     * Method getServerFamily.
     * @return int
     */
    public int getServerFamily()
    {
        return serverFamily;
    }

    /**
     * Method getServerFamilyVersion.
     * @return int
     */
    public int getServerFamilyVersion()
    {
        return serverFamilyVersion;
    }

    /**
     * Method getServerVariant.
     * @return int
     */
    public int getServerVariant()
    {
        return serverVariant;
    }

    /**
     * Method negotiate.
     * @param other
     * @return Capability
     */
    public Capability negotiate(Capability other)
    {
        // Returns null for any argument, including another ServerVersionCap.
        return null;
    }

    /**
     * Method size.
     * @return int
     */
    public int size()
    {
        return SIZE;
    }
}
