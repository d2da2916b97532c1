/*
 * Holds an ordered set of capabilities, parses one from a received block, serializes it back, and
 * builds the negotiated set between this list and a peer's. The backing Vector stays null until
 * the first add or a non-empty parse, and every reader treats null as empty. negotiateWithClient
 * creates a fresh list, createNegotiatedList fills it by matching IDs, and removeDuplicates then
 * prunes identical records from it.
 */
package com.pelvaro.client.capability;

import java.util.Enumeration;
import java.util.Vector;

public class CapabilityList {
    protected Vector capList = null;

    public void addCapability(Capability capability) {
        if (this.capList == null) {
            this.capList = new Vector();
        }
        this.capList.addElement(capability);
    }

    /**
     * capabilityList receives the results and capabilityList2 is the peer. For each entry here,
     * the peer's first record with the same ID negotiates against it. IDs the peer lacks, and
     * negotiations that return null, are dropped. The output follows this list's order.
     */
    protected void createNegotiatedList(CapabilityList capabilityList, CapabilityList capabilityList2) {
        Vector vector = this.capList;
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                Capability capability = (Capability) this.capList.elementAt(i);
                Capability capability2 = capabilityList2.getCapability(capability.getID());
                if (capability2 != null) {
                    capability2 = capability2.negotiate(capability);
                    if (capability2 != null) {
                        capabilityList.addCapability(capability2);
                    }
                }
            }
            capabilityList.removeDuplicates();
        }
    }

    /**
     * Linear scan that returns the first entry whose ID matches, or null when none does or the
     * list is empty.
     */
    public Capability getCapability(int i) {
        Vector vector = this.capList;
        if (vector != null) {
            for (int i2 = 0; i2 < vector.size(); i2++) {
                Capability capability = (Capability) this.capList.elementAt(i2);
                if (capability != null && capability.getID() == i) {
                    return capability;
                }
            }
        }
        return null;
    }

    /**
     * Layout: byte 0 is 0, byte 1 is the entry count, and bytes 2-3 hold the little-endian offset
     * 4 to the first entry. Each entry's getBytes follows in list order, so records of 8 and 16
     * bytes give 28 bytes. A list that was never filled returns an empty array rather than a
     * header. The count fits in one byte, so at most 255 entries round-trip.
     */
    public byte[] getWDBytes() {
        Vector vector = this.capList;
        if (vector == null) {
            return new byte[0];
        }
        Vector byteArrays = new Vector();
        int i = 0;
        for (int i2 = 0; i2 < this.capList.size(); i2++) {
            byte[] bytes = ((Capability) this.capList.elementAt(i2)).getBytes();
            byteArrays.addElement(bytes);
            i += bytes.length;
        }
        byte[] result = new byte[(i + 4)];
        result[0] = (byte) 0;
        result[1] = (byte) vector.size();
        result[2] = (byte) 4;
        result[3] = (byte) 0;
        i = 4;
        Enumeration elements = byteArrays.elements();
        while (elements.hasMoreElements()) {
            byte[] capabilityBytes = (byte[]) elements.nextElement();
            int length = capabilityBytes.length;
            System.arraycopy(capabilityBytes, 0, result, i, length);
            i += length;
        }
        return result;
    }

    /**
     * Returns null when this list has no entries; otherwise it returns a new list, possibly empty,
     * built from both sides.
     */
    public CapabilityList negotiateWithClient(CapabilityList capabilityList) {
        if (this.capList == null) {
            return null;
        }
        CapabilityList capabilityList2 = new CapabilityList();
        createNegotiatedList(capabilityList2, capabilityList);
        return capabilityList2;
    }

    /**
     * Reads the header written by getWDBytes: the count from byte 1 and the first-entry offset
     * from bytes 2-3, relative to offset. Each entry is walked by its own length field, and
     * unknown IDs are skipped but still stepped over. Parsing stops at an entry whose 4-byte
     * header doesn't fit, or whose length is below 4 or runs past the array, and keeps the entries
     * read so far. Example: count 2 with a first entry of length 8 at offset 4 puts the second
     * entry at 12.
     */
    public void readWDCapabilityList(byte[] data, int offset) {
        Capability capability;
        // Invalid input, or a zero count below, leaves any existing list unchanged.
        if (data == null || offset < 0 || offset > data.length - 4) {
            return;
        }
        byte b = data[offset + 0];
        int count = data[offset + 1] & 255;
        if (count != 0) {
            int position = offset + Capability.readUInt2(data, offset + 2);
            this.capList = new Vector(count);
            for (int index = 0; index < count; index++) {
                capability = null;
                if (position > data.length - 4) {
                    break;
                }
                int length = Capability.readUInt2(data, position);
                if (length < 4 || length > data.length - position) {
                    break;
                }
                int id = Capability.readUInt2(data, position + 2);
                switch (id) {
                    case 1:
                        capability = new MTUCap(data, position);
                        break;
                    case 2:
                        capability = new ReducerCap(data, position);
                        break;
                    case 3:
                        capability = new SeamlessCap(data, position);
                        break;
                    case 4:
                        capability = new IntelliMouseCap(data, position);
                        break;
                    case 6:
                        capability = new ChannelMonitorCap(data, position);
                        break;
                    case 9:
                        capability = new LongNameCap(data, position);
                        break;
                    case 10:
                        capability = new CookieCap(data, position);
                        break;
                    case 12:
                        capability = new TW2DiskCacheFixedCap(data, position);
                        break;
                    case 13:
                        capability = new ServerVersionCap(data, position);
                        break;
                    case 16:
                        capability = new HighThroughputCap(data, position);
                        break;
                    case 17:
                        capability = new SSLOverheadCap(data, position);
                        break;
                    case 18:
                        capability = new CredentialsCap(data, position);
                        break;
                    case 20:
                        capability = new EUKSCap(data, position);
                        break;
                    case 997:
                        capability = new CDMAcceleratorCap(data, position);
                        break;
                    default:
                        break;
                }
                if (capability != null) {
                    this.capList.addElement(capability);
                }
                position += length;
            }
            // Shrinks the capacity when skipped or truncated entries leave fewer than count.
            this.capList.trimToSize();
        }
    }

    /**
     * Compares each entry with later entries of the same ID and removes one when equals reports
     * them identical. Records that share an ID but differ in content are all kept.
     */
    protected void removeDuplicates() {
        if (this.capList == null) {
            return;
        }
        int i;
        Capability capability;
        for (i = 0; i < this.capList.size(); i++) {
            capability = (Capability) this.capList.elementAt(i);
            if (capability != null) {
                for (int i2 = i + 1; i2 < this.capList.size(); i2++) {
                    Capability capability2 = (Capability) this.capList.elementAt(i2);
                    if (capability2 != null && capability.getID() == capability2.getID()) {
                        if (capability.equals(capability2)) {
                            this.capList.removeElement(capability2);
                        }
                        this.capList.trimToSize();
                    }
                }
            }
        }
    }

    public int size() {
        Vector vector = this.capList;
        return vector == null ? 0 : vector.size();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
