/*
 * Holds an ordered list of Capability objects and converts it to and from the capability-list wire
 * format. readWDCapabilityList parses a header and a run of length-prefixed blocks into subclass
 * instances. negotiateWithClient pairs each entry with the same-ID entry of another list to fill a
 * new list, and getWDBytes writes a list back out with the same header shape. capList stays null
 * until the first add or parse; most readers treat null as empty, while negotiateWithClient
 * returns null.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.client.module.vd.nsap.CtxNSAPContextKt;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import java.util.Enumeration;
import java.util.Vector;

import selvevio.SelveVioConfig;

public class CapabilityList {

    private static final String TAG = "ICA30Winstation:Capability";
    /**
     * Created lazily; entries keep insertion order or wire order.
     */
    private Vector capList = null;

    /**
     * Walks this list in order and asks the other list's entry with the same ID to negotiate
     * against this entry, adding each non-null result to list2. IDs missing from either side are
     * dropped. The call goes to the other list's object, which matters because subclasses differ
     * in whose values they keep.
     */
    private void createNegotiatedList(CapabilityList list2, CapabilityList capabilityList2) {
        Capability capability;
        Vector vector = this.capList;
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            Capability capability2 = (Capability) this.capList.elementAt(i);
            Capability capability3 = capabilityList2.getCapability(capability2.getID());
            if (capability3 != null && (capability = capability3.negotiate(capability2)) != null) {
                list2.addCapability(capability);
            }
        }
        // When this list holds an ID more than once, negotiation can produce equal results, and
        // these are thinned here.
        list2.removeDuplicates();
    }

    /**
     * For each pair that shares an ID and also compares equal, one copy is removed; entries with
     * the same ID but different content are kept.
     */
    private void removeDuplicates() {
        Vector vector = this.capList;
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            Capability capability = (Capability) this.capList.elementAt(i);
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

    public void addCapability(Capability capability) {
        if (this.capList == null) {
            this.capList = new Vector();
        }
        this.capList.addElement(capability);
    }

    /**
     * Linear scan that returns the first entry with that ID, or null when nothing matches or the
     * list was never filled.
     */
    public Capability getCapability(int id) {
        Vector vector = this.capList;
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                Capability capability = (Capability) this.capList.elementAt(i);
                if (capability != null && capability.getID() == id) {
                    return capability;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Produces a 4-byte header followed by each block's getBytes in list order. With no list it
     * returns an empty array, not a bare header.
     */
    public byte[] getWDBytes() {
        Vector vector = this.capList;
        if (vector == null) {
            return new byte[0];
        }
        Vector<byte[]> bytesVec = new Vector<>();
        int len = 0;
        for (int i = 0; i < this.capList.size(); i++) {
            LogFacade.logVerbose(TAG, "getting bytes from " + this.capList.elementAt(i));
            byte[] bytes = ((Capability) this.capList.elementAt(i)).getBytes();
            bytesVec.addElement(bytes);
            len += bytes.length;
        }
        // Header: byte 0 is 0, byte 1 is the count (only its low 8 bits fit), and bytes 2-3 hold
        // the little-endian offset 4, so blocks start right after the header. For example, two
        // 8-byte blocks give a 20-byte buffer.
        byte[] buf = new byte[len + 4];
        buf[0] = 0;
        buf[1] = (byte) this.capList.size();
        buf[2] = 4;
        buf[3] = 0;
        int index = 4;
        Enumeration<byte[]> enumeration = bytesVec.elements();
        while (enumeration.hasMoreElements()) {
            byte[] bytes2 = enumeration.nextElement();
            System.arraycopy(bytes2, 0, buf, index, bytes2.length);
            index += bytes2.length;
        }
        return buf;
    }

    /**
     * Returns null when this list was never filled; otherwise returns a new list of the negotiated
     * results in this list's order. clientList must be non-null because it is logged through
     * toString.
     */
    public CapabilityList negotiateWithClient(CapabilityList clientList) {
        if (this.capList == null) {
            return null;
        }
        LogFacade.logVerbose(TAG, "hostCaps=" + this.capList.size() + " clientCaps=" + clientList.toString());
        CapabilityList negotiatedList = new CapabilityList();
        createNegotiatedList(negotiatedList, clientList);
        LogFacade.logVerbose(TAG, "result caps:" + negotiatedList.toString());
        return negotiatedList;
    }

    /**
     * Replaces capList with the parsed entries. A null array, a negative offset, a header running
     * past the end, or a count of zero returns early and leaves any earlier list untouched.
     */
    public void readWDCapabilityList(byte[] data, int offset, Profile profile) {
        Capability c;
        if (data == null || offset < 0 || offset + 4 > data.length) {
            return;
        }
        byte capsVersion = data[offset];
        int numCaps = data[offset + 1] & 255;
        if (numCaps == 0) {
            return;
        }
        // Bytes 2-3 are relative to the header's own start. For example, a header at offset 10
        // holding 4 puts the first block at 14.
        int offset2 = offset + Capability.readUInt2(data, offset + 2);
        this.capList = new Vector(numCaps);
        for (int cap = 0; cap < numCaps; cap++) {
            int capOffset = offset2;
            // A truncated or malformed block ends parsing; blocks parsed before it are kept.
            if (capOffset + 4 > data.length) {
                break;
            }
            int capLen = Capability.readUInt2(data, capOffset);
            // A length under 4 cannot cover its own length and ID fields, and stepping by it would
            // not move past the block; a length past the buffer end would overrun it.
            if (capLen < 4 || capLen > data.length - capOffset) {
                break;
            }
            int capID = Capability.readUInt2(data, capOffset + 2);
            // IDs with no case, 19 included, and gated IDs whose switch is off give null and are
            // skipped, but the walk still advances by capLen.
            switch (capID) {
                case 1:
                    c = new MTUCap(data, capOffset);
                    break;
                case 2:
                    c = new ReducerCap(data, capOffset);
                    break;
                case 3:
                    c = new SeamlessCap(data, capOffset);
                    break;
                case 4:
                    c = new IntelliMouseCap(data, capOffset);
                    break;
                case 6:
                    c = new ChannelMonitorCap(data, capOffset);
                    break;
                case 9:
                    c = new LongNameCap(data, capOffset);
                    break;
                case 10:
                    c = new CookieCap(data, capOffset);
                    break;
                case 12:
                    c = new TW2DiskCacheFixedCap(data, capOffset);
                    break;
                case 13:
                    c = new ServerVersionCap(data, capOffset);
                    break;
                case 16:
                    c = new HighThroughputCap(data, capOffset);
                    break;
                case 17:
                    c = new SSLOverheadCap(data, capOffset);
                    break;
                case 18:
                    c = new CredentialsCap(data, capOffset);
                    break;
                case 19:
                default:
                    c = null;
                    break;
                case 20:
                    c = new EUKSCap(data, capOffset);
                    break;
                case 28:
                    c = new ExtendedTerminateCap(data, capOffset);
                    break;
                case 40:
                    c = new BufferResizeCap(data, capOffset);
                    break;
                case 41:
                    // IDs 41, 45 and 48 are kept only while their runtime switches report enabled.
                    if (!CtxNSAPContextKt.isNSAPEnabledInFeatureFlag()) {
                        c = null;
                        break;
                    } else {
                        c = new NSAPCapability(data, capOffset);
                        break;
                    }
                case 43:
                    // Only this block type receives the profile argument.
                    c = new MtuDiscoveryCapability(data, capOffset, profile);
                    break;
                case 45:
                    if (!ClientUtil.isEdtLossyEnabled()) {
                        c = null;
                        break;
                    } else {
                        c = new QosCapability(data, capOffset);
                        LogFacade.logVerbose(TAG, "EDT Lossy - QoS Capability");
                        break;
                    }
                case 48:
                    if (!SelveVioConfig.instance.isSsoEnabled()) {
                        c = null;
                        break;
                    } else {
                        c = new SELVEVIOCapability(data, capOffset);
                        LogFacade.logVerbose(TAG, "AzureAD SSO");
                        break;
                    }
                case 49:
                    c = new SecureIca20Cap(data, capOffset);
                    break;
                case 997:
                    c = new CDMAcceleratorCap(data, capOffset);
                    break;
            }
            if (c != null) {
                this.capList.addElement(c);
            }
            // The next block begins capLen bytes later. For example, a block at 14 with length 8
            // puts the next one at 22.
            offset2 = capOffset + capLen;
        }
        // Drops the capacity reserved for numCaps when some blocks were skipped or parsing stopped
        // early.
        this.capList.trimToSize();
    }

    public int size() {
        Vector vector = this.capList;
        if (vector == null) {
            return 0;
        }
        return vector.size();
    }

    @Override
    public String toString() {
        Vector vector = this.capList;
        if (vector == null) {
            return "size=0";
        }
        // Gives the count followed by each entry's simple class name with a space on each side,
        // e.g. "size=2 CookieCap  MTUCap ".
        StringBuffer buf = new StringBuffer("size=" + this.capList.size());
        for (int i = 0; i < this.capList.size(); i++) {
            Capability cap = (Capability) this.capList.elementAt(i);
            buf.append(" ");
            buf.append(cap.getClass().getSimpleName());
            buf.append(" ");
        }
        return buf.toString();
    }
}
