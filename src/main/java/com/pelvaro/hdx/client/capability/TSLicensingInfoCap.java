/*
 * Builds fixed licensing information as a 12-byte block. The platform id and the version fields
 * hold the same combined constant, and nothing in the class changes them. negotiate refuses by
 * throwing.
 */
package com.pelvaro.hdx.client.capability;

public class TSLicensingInfoCap extends Capability{
    
    private static final int CLIENTLIC_IMAGE_ID_CITRIX = 0x00010000;
    private static final int CLIENT_OS_ID_OTHER        = 0xFF000000;
    private static final int CAPABILITY_LENGTH         = 12;
    
    /**
     * Both fields combine to 0xFF010000.
     */
    private int platformId         = CLIENT_OS_ID_OTHER | CLIENTLIC_IMAGE_ID_CITRIX;
    private int version            = CLIENT_OS_ID_OTHER | CLIENTLIC_IMAGE_ID_CITRIX;
    
    /**
     * The boolean argument is not used, so every instance carries the same values.
     */
    public TSLicensingInfoCap(boolean tsLicensing) {
        gID                    = 22; // TS licensing info capability id
    }
    @Override
    public boolean equals(Capability cap) {
        // Because the fields never change, any two instances compare equal.
        return (
                (cap instanceof TSLicensingInfoCap) && 
                ((TSLicensingInfoCap)cap).platformId == platformId &&
                ((TSLicensingInfoCap)cap).version    == version
               );

    }
    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[CAPABILITY_LENGTH];
                
        int id = gID;
        bytes[0] = CAPABILITY_LENGTH;
        bytes[1] = 0;
        bytes[2] = (byte)(id & 0x000000FF);
        bytes[3] = (byte)((id >>> 8) & 0x000000FF);
        
        int pid = platformId;
        // Written low byte first, 0xFF010000 becomes 00 00 01 FF in bytes 4–7, and the same four
        // bytes repeat in bytes 8–11.
        bytes[4] = (byte)(pid & 0x000000FF);
        bytes[5] = (byte)((pid >>> 8) & 0x000000FF);
        bytes[6] = (byte)((pid >>> 16) & 0x000000FF);
        bytes[7] = (byte)((pid >>> 24) & 0x000000FF);
        
        int v = version;
        bytes[8] = (byte)(v & 0x000000FF);
        bytes[9] = (byte)((v >>> 8) & 0x000000FF);
        bytes[10] = (byte)((v >>> 16) & 0x000000FF);
        bytes[11] = (byte)((v >>> 24) & 0x000000FF); 
        
        return bytes;
    }
    @Override
    public int getID() {
        return gID;
    }
    @Override
    public Capability negotiate(Capability cap) {
        // Every call throws IllegalArgumentException, whatever the argument.
        throw new IllegalArgumentException("Cannot negotiate TSLicensingInfo capability");
    }
    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }

}
