/*
 * Each packet is wrapped in a Packet cursor that reads fixed fields one at a time and counts the
 * bytes taken. It returns the caller's default whenever a field would run past packetSize. When a
 * reader asks for a string or a byte block, the cursor pulls the whole remainder into a buffer and
 * looks offsets up in it, so every fixed field must be read before the first lookup. Each public
 * reader ends with such a lookup or with finish. Code pages become charsets through PlatformUtils,
 * with the platform default as fallback.
 */
package com.pelvaro.client.module.vd.twi.TwiWire;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiHostInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV1;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiSysInfoData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;

import java.io.EOFException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the host-to-client packets of the seamless channel into their structs. Each reader takes
 * exactly packetSize bytes off the stream. The layout is the one of the preview packet
 * (TwiAppSwitcherContext): 4-byte ids, handles and styles, 2-byte flags, offsets and counts,
 * rectangles as four 4-byte values; variable data (strings, icon bytes, region rectangles) sits
 * after the fixed fields at an offset counted from the start of the packet, strings ending at a NUL
 * and encoded in the client code page. Fields that a short packet does not hold keep their
 * defaults.
 */
public final class TwiWire {
    /**
     * Bits of extraFlags in the version 2 icon packet; a 4-byte total size follows the byte count
     * only when both are set.
     */
    private static final int FLAG_EXTENDED = 0x80;
    private static final int FLAG_FIRST_FRAGMENT = 0x40;

    private TwiWire() {
    }

    /** Fixed part of a packet read field by field, then the variable part as one block. */
    private static final class Packet {
        private final VirtualStream stream;
        private final int size;
        /**
         * read counts the bytes taken so far; tail stays null until finish, and tailStart is the
         * packet offset of tail[0].
         */
        private int read;
        private byte[] tail;
        private int tailStart;

        Packet(VirtualStream stream, int size) {
            this.stream = stream;
            this.size = size;
        }

        /**
         * Fails once the tail is loaded, so a field asked for after a lookup returns its default
         * instead of reading. Example: with size 6, a first u4 passes (0+4 <= 6), a second u4
         * fails (4+4 > 6) and returns its default, and a u2 then passes (4+2 <= 6).
         */
        boolean has(int n) {
            return this.tail == null && this.read + n <= this.size;
        }

        /**
         * Returned as a long so an unsigned 32-bit value keeps its full range.
         */
        long u4(long dflt) throws EOFException {
            if (!has(4)) {
                return dflt;
            }
            this.read += 4;
            return this.stream.readUInt4();
        }

        int i4(int dflt) throws EOFException {
            if (!has(4)) {
                return dflt;
            }
            this.read += 4;
            return this.stream.readInt4();
        }

        int u2(int dflt) throws EOFException {
            if (!has(2)) {
                return dflt;
            }
            this.read += 2;
            return this.stream.readUInt2();
        }

        byte u1(byte dflt) throws EOFException {
            if (!has(1)) {
                return dflt;
            }
            this.read += 1;
            return this.stream.readByte();
        }

        void rect(TwiRect rect) throws EOFException {
            // The 16-byte check comes first, so a rectangle is either read whole or left
            // untouched. Java evaluates the four arguments left to right, which matches the wire
            // order left, top, right, bottom.
            if (has(16)) {
                rect.setBounds(new TwiRect(i4(0), i4(0), i4(0), i4(0)));
            }
        }

        /** Reads the rest of the packet; later offsets are looked up in it. */
        void finish() throws EOFException {
            // A second call does nothing, so a reader may call it after a lookup has already
            // loaded the tail. The max turns a negative packetSize into an empty tail instead of
            // an exception.
            if (this.tail == null) {
                this.tailStart = this.read;
                this.tail = new byte[Math.max(0, this.size - this.read)];
                this.stream.readBytes(this.tail, 0, this.tail.length);
                this.read = this.size;
            }
        }

        byte[] bytesAt(int offset, int count) throws EOFException {
            finish();
            // Offsets count from the packet start, so they are shifted by tailStart. Example: size
            // 40 with 20 fixed bytes read gives tailStart 20 and a 20-byte tail. Offset 24 with
            // count 8 copies tail[4..12). Offset 10 (inside the fixed part), offset 40 (past the
            // end), offset 0 or count 0 each give null. The end is clamped, so a block running
            // past the packet comes back short.
            int from = offset - this.tailStart;
            if (offset <= 0 || from < 0 || from >= this.tail.length || count <= 0) {
                return null;
            }
            return Arrays.copyOfRange(this.tail, from, Math.min(this.tail.length, from + count));
        }

        String stringAt(int offset, int codePage) throws EOFException {
            // The count asks for everything up to the packet end and is computed so that from +
            // count cannot overflow an int. The text then stops at the first zero byte, or at the
            // packet end when there is none.
            byte[] b = bytesAt(offset, Integer.MAX_VALUE - Math.max(0, offset));
            if (b == null) {
                return null;
            }
            int end = 0;
            while (end < b.length && b[end] != 0) {
                end++;
            }
            return new String(b, 0, end, charset(codePage));
        }
    }

    private static Charset charset(int codePage) {
        // A runtime failure of the lookup, such as an unknown charset name, falls back to the
        // platform default charset instead of failing the packet.
        try {
            return Charset.forName(PlatformUtils.getWindowsCharset(codePage));
        } catch (RuntimeException e) {
            return Charset.defaultCharset();
        }
    }

    public static void marshallReadTwiHostInfo(VirtualStream vStream, TwiHostInfo info, int packetSize) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        // Each field defaults to its current value, so a shorter packet leaves the remaining
        // fields as they were. finish then consumes any bytes past the known fields.
        info.hostVersionMajor = p.u1(info.hostVersionMajor);
        info.hostVersionMinor = p.u1(info.hostVersionMinor);
        info.hostBuild = p.u2(info.hostBuild);
        info.hostType = p.u1(info.hostType);
        info.xRes = p.u2(info.xRes);
        info.yRes = p.u2(info.yRes);
        info.hostAgentFlags = p.u4(info.hostAgentFlags);
        info.hostAgentVersion = p.u1(info.hostAgentVersion);
        info.hostAgentState = p.u1(info.hostAgentState);
        info.tWIVersion = p.u1(info.tWIVersion);
        info.tWIVersionLow = p.u1(info.tWIVersionLow);
        p.finish();
    }

    public static void marshallReadTwiSysInfoData(VirtualStream vStream, TwiSysInfoData info, int packetSize, int codePage) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        info.mainWindow = p.u4(info.mainWindow);
        info.stdFrameCCX = p.u2(info.stdFrameCCX);
        info.stdFrameCCY = p.u2(info.stdFrameCCY);
        info.dlgFrameCCX = p.u2(info.dlgFrameCCX);
        info.dlgFrameCCY = p.u2(info.dlgFrameCCY);
        info.thinFrameCCX = p.u2(info.thinFrameCCX);
        info.thinFrameCCY = p.u2(info.thinFrameCCY);
        info.thickFrameCCX = p.u2(info.thickFrameCCX);
        info.thickFrameCCY = p.u2(info.thickFrameCCY);
        info.stdFrameX = p.u2(info.stdFrameX);
        info.stdFrameY = p.u2(info.stdFrameY);
        info.dlgFrameX = p.u2(info.dlgFrameX);
        info.dlgFrameY = p.u2(info.dlgFrameY);
        info.thinFrameX = p.u2(info.thinFrameX);
        info.thinFrameY = p.u2(info.thinFrameY);
        info.thickFrameX = p.u2(info.thickFrameX);
        info.thickFrameY = p.u2(info.thickFrameY);
        info.stdCaptY = p.u2(info.stdCaptY);
        info.stdCBX = p.u2(info.stdCBX);
        info.stdCBY = p.u2(info.stdCBY);
        info.tinyCaptY = p.u2(info.tinyCaptY);
        info.tinyCBX = p.u2(info.tinyCBX);
        info.tinyCBY = p.u2(info.tinyCBY);
        // The three name offsets default to 0, which bytesAt treats as absent. Here a missing name
        // becomes an empty string, while the other readers leave null.
        info.oServerName = p.u2(0);
        info.oUserName = p.u2(0);
        info.oUserDomainName = p.u2(0);
        String s = p.stringAt(info.oServerName, codePage);
        info.serverName = s != null ? s : "";
        s = p.stringAt(info.oUserName, codePage);
        info.userName = s != null ? s : "";
        s = p.stringAt(info.oUserDomainName, codePage);
        info.userDomainName = s != null ? s : "";
    }

    public static void marshallReadTwiNewProcessData(VirtualStream vStream, TwiNewProcessData data, int packetSize, int codePage) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        data.processID = p.u4(0);
        data.parentProcessID = p.u4(0);
        data.extraFlags = p.u2(0);
        data.oModuleFilePath = p.u2(0);
        data.oModuleFileDesc = p.u2(0);
        data.oPublishedAppName = p.u2(0);
        // No finish call is needed: this first stringAt loads the rest of the packet even when its
        // offset is 0.
        data.moduleFilePath = p.stringAt(data.oModuleFilePath, codePage);
        data.moduleFileDesc = p.stringAt(data.oModuleFileDesc, codePage);
        data.publishedAppName = p.stringAt(data.oPublishedAppName, codePage);
    }

    public static void marshallReadTwiDeleteProcessData(VirtualStream vStream, TwiDeleteProcessData data, int packetSize) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        data.processID = p.u4(0);
        data.extraFlags = p.u2(0);
        p.finish();
    }

    public static void marshallReadTwiNewWindowData(VirtualStream vStream, TwiNewWindowData data, int packetSize, int codePage) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        data.hostID = p.u4(0);
        data.hostOwner = p.u4(0);
        data.windowStyle = p.u4(0);
        data.exWindowStyle = p.u4(0);
        p.rect(data.position);
        p.rect(data.clientRect);
        data.extraFlags = p.u2(0);
        // The name offset is evaluated as an argument before stringAt runs, so it is still a
        // fixed-field read that the tail does not block.
        data.windowName = p.stringAt(p.u2(0), codePage);
    }

    public static void marshallReadTwiNewWindowDataV2(VirtualStream vStream, TwiNewWindowDataV2 data, int packetSize, int codePage) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        data.hostID = p.u4(0);
        data.hostOwner = p.u4(0);
        data.windowStyle = p.u4(0);
        data.exWindowStyle = p.u4(0);
        p.rect(data.position);
        p.rect(data.clientRect);
        data.extraFlags = p.u2(0);
        data.oWindowName = p.u2(0);
        data.processID = p.u4(0);
        data.oWindowGroupID = p.u2(0);
        data.windowName = p.stringAt(data.oWindowName, codePage);
        data.windowGroup = p.stringAt(data.oWindowGroupID, codePage);
    }

    /**
     * Only the fields whose bit is set in changeMask follow it, in the bit order (0x1 name offset,
     * 0x2 style, 0x4 extended style, 0x8 position, 0x10 client rectangle, 0x20 owner).
     */
    public static void marshallReadTwiChangeWindowData(VirtualStream vStream, TwiChangeWindowData data, int packetSize, int codePage) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        data.setHostID(p.u4(0));
        int mask = p.u2(0);
        data.setChangeMask(mask);
        // The name offset is taken first because bit 0x1 comes first on the wire. Its string is
        // looked up only after the other optional fields, because the lookup ends field reads.
        // Example: mask 0x9 reads the offset and then one rectangle, and the setters for style,
        // extended style, client rectangle and owner are not called.
        int oName = (mask & 0x1) != 0 ? p.u2(0) : 0;
        if ((mask & 0x2) != 0) {
            data.setWindowStyle(p.u4(0));
        }
        if ((mask & 0x4) != 0) {
            data.setExWindowStyle(p.u4(0));
        }
        if ((mask & 0x8) != 0) {
            p.rect(data.getPosition());
        }
        if ((mask & 0x10) != 0) {
            p.rect(data.getClientRect());
        }
        if ((mask & 0x20) != 0) {
            data.setHostOwner(p.u4(0));
        }
        data.setWindowName(p.stringAt(oName, codePage));
        p.finish();
    }

    public static void marshallReadTwiWindowRegion(VirtualStream vStream, TwiWindowRegion region, int packetSize) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        region.hostID = p.u4(0);
        region.operation = p.u2(0);
        region.cRectangle = p.u2(0);
        region.oRectangle = p.u2(0);
        // cRectangle and oRectangle are stored as read, and the array holds only the rectangles
        // that fit in the packet. Example: count 3 at offset 12 in a 44-byte packet leaves 32
        // bytes after the 10 fixed ones, so n is 2.
        int count = (int) region.cRectangle;
        byte[] b = p.bytesAt((int) region.oRectangle, count * 16);
        int n = b == null ? 0 : Math.min(count, b.length / 16);
        TwiRect[] rects = new TwiRect[n];
        for (int i = 0; i < n; i++) {
            rects[i] = new TwiRect(le32(b, i * 16), le32(b, i * 16 + 4), le32(b, i * 16 + 8), le32(b, i * 16 + 12));
        }
        region.rectArr = rects;
    }

    /**
     * Assembles a little-endian 32-bit value with the top byte carrying the sign. Bytes 0x10,
     * 0x00, 0x00, 0x00 give 16, and four 0xFF bytes give -1.
     */
    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** The icon bytes are the rest of the packet. */
    public static void marshallReadIconV1(VirtualStream vStream, TwiIconDataV1 icon, int packetSize) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        icon.hostID = p.u4(0);
        icon.iconType = p.u4(0);
        // The icon bytes start wherever the fixed fields ended. If the packet ends there, bytesAt
        // gets a count of 0 and iconInfo is null.
        int start = p.read;
        icon.iconInfo = p.bytesAt(start, packetSize - start);
    }

    /**
     * As the preview packet: a first fragment of an icon larger than one packet (flags 0x40 and
     * 0x80) also carries the 4-byte total size of the icon.
     */
    public static void marshallReadIconV2(VirtualStream vStream, TwiIconDataV2 icon, int packetSize) throws EOFException {
        Packet p = new Packet(vStream, packetSize);
        // Fields defaulting to the struct's own value keep it when the packet is short; extraFlags
        // and the byte count reset to 0.
        icon.hostID = p.u4(icon.hostID);
        icon.processID = p.u4(icon.processID);
        icon.iconType = p.u4(icon.iconType);
        icon.extraFlags = p.u2(0);
        icon.oIconInfo = p.u2(icon.oIconInfo);
        icon.iconInfoByteCount = p.u2(0);
        // Together the two bits are 0xC0; with only one of them set, the total size is not read
        // and pExtendedData keeps its value.
        if ((icon.extraFlags & FLAG_FIRST_FRAGMENT) != 0 && (icon.extraFlags & FLAG_EXTENDED) != 0) {
            icon.pExtendedData.totalByteCount = p.u4(0);
        }
        // The count comes from the packet but is replaced by the length actually copied, so a
        // block running past the packet end shrinks it. Example: a count of 100 with 60 bytes left
        // after the offset gives 60.
        icon.iconInfo = p.bytesAt(icon.oIconInfo, icon.iconInfoByteCount);
        if (icon.iconInfo != null) {
            icon.iconInfoByteCount = icon.iconInfo.length;
        }
    }
}
