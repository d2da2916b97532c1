/*
 * Keeps VDCapability objects by id in one map and, in a second map, marks which ids are available.
 * getCapability returns only available capabilities, and writeCapabilities writes only those.
 * addCapability marks an id available, a clone starts with none available, and readCapabilities
 * first clears every mark, then marks each id it both stores and receives. negotiateWith walks the
 * other list's available ids to build a new list.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.hdx.client.util.MutableHexInt;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.io.IOException;
import java.util.Enumeration;

public final class VDCapabilityList implements Cloneable {
    private IntKeyMap capabilities = new IntKeyMap();
    private IntKeyMap availableCapabilities = new IntKeyMap();

    public IntKeyMap GetAvailableCaps() {
        return availableCapabilities;
    }

    /**
     * Replaces any capability already stored under the same id and marks that id available.
     */
    public void addCapability(VDCapability capability) {
        int id = capability.getId();
        capabilities.put(id, capability);
        availableCapabilities.put(id, Boolean.TRUE);
    }

    @Override
    public Object clone() {
        VDCapabilityList clone = new VDCapabilityList();

        // the copy holds all capabilities but none is marked available
        Enumeration elements = capabilities.elements();
        while (elements.hasMoreElements()) {
            VDCapability capability = (VDCapability) elements.nextElement();
            // Each capability is deep-copied, so reading into the copy leaves this list's field
            // bytes untouched.
            clone.addCapability((VDCapability) capability.clone());
            clone.availableCapabilities.remove(capability.getId());
        }

        return clone;
    }

    /**
     * Returns null both for unknown ids and for ids that are stored but not marked available.
     */
    public VDCapability getCapability(int id) {
        Object value = availableCapabilities.get(id);

        if (value != null)
            return ((Boolean) value).booleanValue() ? (VDCapability) capabilities.get(id) : null;
        else
            return null;
    }

    /**
     * For each id available in the other list that both lists store, adds this list's capability
     * negotiated against the other's. Availability in this list is not checked. Every negotiated
     * id is marked available in the result.
     */
    public VDCapabilityList negotiateWith(VDCapabilityList oCapLst) {
        IntKeyMap oAvailableCapabilities = oCapLst.availableCapabilities;
        IntKeyMap oCapabilities = oCapLst.capabilities;
        Enumeration keys = oAvailableCapabilities.keys();
        VDCapabilityList nCapLst = new VDCapabilityList();

        while (keys.hasMoreElements()) {
            int id = ((MutableHexInt) keys.nextElement()).getValue();
            VDCapability cap = (VDCapability) capabilities.get(id);
            VDCapability opeerCap = (VDCapability) oCapabilities.get(id);

            if ((cap != null) && (opeerCap != null))
                nCapLst.addCapability(cap.negotiate(opeerCap));
        }

        return nCapLst;
    }

    /**
     * Reads a four-byte header whose field order depends on format, skips any header bytes beyond
     * those consumed, then reads each capability's head and body. Known ids are filled in place
     * and marked available; unknown ones are skipped. Any other format reads no header and no
     * capabilities.
     */
    public void readCapabilities(ReadStream vStream, int numBytesToSkip, Format format) throws IOException {
        int capabilitySetLength, capabilityCount, capabilityType = 0, capabilityLength = 0;

        availableCapabilities.clear();
        if (format == Format.SIZE_FIRST) {
            vStream.readUInt1(); // Do not know what this it.. Its always 0 as of now.
            capabilityCount = vStream.readUInt1();
            capabilitySetLength = vStream.readUInt2();
        } else if (format == Format.SIZE_SECOND) {
            capabilitySetLength = vStream.readUInt2();
            capabilityCount = vStream.readUInt1();
            vStream.readByte();
        } else {
            capabilityCount = 0;
            capabilitySetLength = 0;
        }
        // For example, a set length of 10 with numBytesToSkip 0 skips 6 bytes; a result of zero or
        // less skips nothing.
        int numBytesToRead = capabilitySetLength - VDCapHead.SIZEOF_CAP_HEAD - numBytesToSkip;
        if (numBytesToRead > 0)
            vStream.skipBytes(numBytesToRead);
        for (int i = 0; i < capabilityCount; ++i) {
            if (format == Format.SIZE_FIRST) {
                capabilityLength = vStream.readUInt2();
                capabilityType = vStream.readUInt2();
            } else if (format == Format.SIZE_SECOND) {
                capabilityType = vStream.readUInt2();
                capabilityLength = vStream.readUInt1();

                vStream.readByte();
            }

            VDCapability cap = (VDCapability) capabilities.get(capabilityType);
            if (cap != null) {
                cap.readCapability(capabilityType, vStream, capabilityLength);
                availableCapabilities.put(capabilityType, Boolean.TRUE);
            } else {
                // capabilityLength includes the four-byte head just read, which skipCapabilityData
                // subtracts.
                VDCapability.skipCapabilityData(vStream, capabilityLength);
            }
        }
    }

    /**
     * Drops both the stored capability and its availability mark.
     */
    public VDCapability removeCapability(int id) {
        availableCapabilities.remove(id);
        return (VDCapability) capabilities.remove(id);
    }

    /**
     * Writes each available capability into a temporary stream first, so the count is known before
     * the header is written. Any format other than SIZE_FIRST uses the SIZE_SECOND header order.
     */
    public void writeCapabilities(PatchableOutputStream out, Format format) {
        PatchableOutputStream capBlockStream;
        int capCount;
        try {
            capBlockStream = new PatchableOutputStream();

            capCount = 0;
            Enumeration keys = availableCapabilities.keys();
            while (keys.hasMoreElements()) {
                int vcid = ((MutableHexInt) keys.nextElement()).getValue();
                getCapability(vcid).writeCapability(capBlockStream, format);
                capCount++;
            }

            byte[] caparr = capBlockStream.toByteArray();
            PatchableOutputStream capBuffer = new PatchableOutputStream();
            if (format == VDCapabilityList.Format.SIZE_FIRST) {
                capBuffer.write(0);
                capBuffer.write(capCount);
                capBuffer.addRef16(caparr);
            } else {
                capBuffer.addRef16(caparr);
                capBuffer.write(capCount);
                capBuffer.write(0); 
            }
            out.write(capBuffer.toByteArray());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Selects the head and list-header layout; the private constructor limits it to these two
     * instances, compared by identity.
     */
    public static final class Format {
        public static final Format SIZE_FIRST = new Format();
        public static final Format SIZE_SECOND = new Format();

        private Format() {

        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
