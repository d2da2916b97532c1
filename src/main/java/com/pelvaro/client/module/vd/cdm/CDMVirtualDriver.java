/*
 * Serves a drive-mapping virtual channel by answering file-system commands from the server with
 * byte-array replies. processCommand reads a command byte and a port byte from vStream and hands
 * off to a handle* method. That method reads the rest of the fields, calls CDMFileSystemHandler
 * (fsh) and writes the handler's reply back through sendBytes. initialize chooses the storage root
 * and creates the CDMContext and handler; addInitResponseData then reports the mapped drive
 * letters, and handleConnect fixes the string encoding that decodeString and encodeString share.
 * State that spans calls includes the static sdcardAccessLevel, per-handle download counters kept
 * by fsh for analytics, and isCDMReadWriteHappened, which driverShutdown reports. setStack has to
 * come before anything that uses getContext, getAccessPolicy or wd.
 */
package com.pelvaro.client.module.vd.cdm;

import app.receiver.EmptyCallback;

import receiver.PermissionDialog;

import ups.UpsParser;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogManager;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import audio.FeatureFlags;

import app.analytics2.CasEventHandler;
import app.analytics2.TransferCounter;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the VirtualDriver hooks processCommand, addInitResponseData, driverStart and
 * driverShutdown, and passes CDM_MODULE_PARAMETERS to the base constructor.
 */
public final class CDMVirtualDriver extends VirtualDriver implements FlowCdmUser
{
    private static final String TAG = "CDMVirtualDriver";
    
    /**
     * Reduces the path to its canonical directory before handing it to cdmContext.mapPath, and
     * returns mapPath's result unchanged.
     */
    public int updateDriveMappingInfo(String fullFilePath, String fileSystemName, String volumeName)
    {
        return this.cdmContext.mapPath(CDMPaths.getCanonicalDirectory(fullFilePath), fileSystemName, volumeName);
    }
    
    public int removeDriveMappingInfo(String fullFilePath)
    {
        return this.cdmContext.unmapPath(fullFilePath);
    }
    
    /**
     * Each builder allocates packetLengths[n] bytes and stamps byte 0 with a command code; here
     * -109 is 0x93 = 0x80 + 19, which matches packetLengths[19] = 6. The source length goes at
     * bytes 2-3 and the target length at 4-5, both as little-endian 16-bit values.
     */
    static byte[] buildRenamePacket(final int port, final int source_nlength, final int target_nlength) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[19]];
        array[0] = -109;
        array[1] = (byte)port;
        LittleEndianUtils.writeInt16At(array, 2, source_nlength);
        LittleEndianUtils.writeInt16At(array, 4, target_nlength);
        return array;
    }
    
    /**
     * Makes a 4-byte packet (packetLengths[13]) with code 0x8C in byte 0, the port in byte 1 and a
     * 16-bit file value at bytes 2-3.
     */
    static byte[] buildFlushPacket(final int iport, final int ifile) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[13]];
        array[0] = -116;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, ifile);
        return array;
    }
    
    /**
     * Byte 0 is -115, which is 0x8D = 0x80 + 13, so the code and the sizing index agree here.
     */
    static byte[] buildRenameFileReply(final int iport, final int ifile) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[13]];
        array[0] = -115;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, ifile);
        return array;
    }
    
    /**
     * Byte 0 is -113 (0x8F = 0x80 + 15), so this is the 4-byte reply sized by packetLengths[15].
     */
    static byte[] buildDeleteDirectoryReply(final int iport, final int ifile) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[15]];
        array[0] = -113;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, ifile);
        return array;
    }
    
    /**
     * The fields go in the reverse of the parameter order: ntname is written at bytes 2-3 and
     * info_level at bytes 4-5.
     */
    static byte[] buildFileInfoPacket(final int iport, final int info_level, final int ntname) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[1]];
        array[0] = -127;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, ntname);
        LittleEndianUtils.writeInt16At(array, 4, info_level);
        return array;
    }
    
    /**
     * Makes a 4-byte packet with code 0x89 (0x80 + 9); the first argument becomes byte 1 and the
     * second a 16-bit value at bytes 2-3.
     */
    static byte[] buildCloseDirPacket(final int ihandle, final int ihandle1) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[9]];
        array[0] = -119;
        array[1] = (byte)ihandle;
        LittleEndianUtils.writeInt16At(array, 2, ihandle1);
        return array;
    }
    
    /**
     * Makes a 6-byte packet with code 0x8B (0x80 + 11) and two 16-bit fields, at bytes 2 and 4.
     */
    static byte[] buildChangeAttrPacket(final int iport, final int nlength, final int filename_template) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[11]];
        array[0] = -117;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, nlength);
        LittleEndianUtils.writeInt16At(array, 4, filename_template);
        return array;
    }
    
    /**
     * b_huffman_le selects command 5 (FIND_FIRST) or 6 (FIND_NEXT), both 9-byte headers, and byte
     * 0 becomes that number OR 0x80. Byte 8 holds the entry count outbuff_offset - f_index; for
     * example f_index 2 and outbuff_offset 5 give 3 entries, lfs[2..4]. Those entries are packed
     * from byte 9 on. outbuff_len has to cover their full packed size, or writeFindStructs runs
     * past the array.
     */
    static byte[] buildFindReply(final int code, final int units_total, final int oem_mode, final int outbuff_len, final int outbuff_offset, final LongFindStruct[] lfs, final int f_index, final boolean b_huffman_le, final CDMFileSystemHandler fsh) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[b_huffman_le ? 5 : 6] + outbuff_len];
        array[0] = (byte)((b_huffman_le ? 5 : 6) | 0x80);
        array[1] = (byte)code;
        LittleEndianUtils.writeInt16At(array, 2, oem_mode);
        LittleEndianUtils.writeInt16At(array, 4, outbuff_len);
        LittleEndianUtils.writeInt16At(array, 6, units_total);
        array[8] = (byte)(outbuff_offset - f_index);
        writeFindStructs(array, 9, lfs, outbuff_offset, f_index, fsh);
        return array;
    }
    
    /**
     * Makes a 10-byte packet with code 0x95 (0x80 + 21): a 16-bit value at bytes 2-3, an unsigned
     * 32-bit value at 4-7 and a 16-bit value at 8-9.
     */
    static byte[] buildSetSizePacket(final int iport, final int signature, final long pfs_flags_vol_name, final int res_blocks_total) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[21]];
        array[0] = -107;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, signature);
        LittleEndianUtils.writeUInt32At(array, 4, pfs_flags_vol_name);
        LittleEndianUtils.writeInt16At(array, 8, res_blocks_total);
        return array;
    }
    
    /**
     * Fills in place a buffer the caller allocated, of at least 14 bytes, with code 0x91 (0x80 +
     * 17). When eos is false, bytes 10-11 become 0 and bytes 12-13 become 1. When eos is true,
     * only bytes 12-13 are written, with 0, and bytes 10-11 keep what the caller put there.
     */
    static void fillDirectoryPacket(final byte[] packet, final boolean eos) {
        packet[0] = -111;
        if (!eos) {
            LittleEndianUtils.writeInt16At(packet, 10, 0);
            LittleEndianUtils.writeInt16At(packet, 12, 1);
        }
        else {
            LittleEndianUtils.writeInt16At(packet, 12, 0);
        }
    }
    
    /**
     * Makes a 6-byte packet with code 0x94 (0x80 + 20) and two 16-bit parameters, at bytes 2 and
     * 4.
     */
    static byte[] buildLockPacket(final int iport, final int param1, final int param2) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[20]];
        array[0] = -108;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, param1);
        LittleEndianUtils.writeInt16At(array, 4, param2);
        return array;
    }
    
    /**
     * Makes a 10-byte packet with code 0x8A (0x80 + 10), with file at bytes 2-3 and signature at
     * 4-5; bytes 6-9 are filled from create by the masks and shifts below.
     */
    static byte[] buildSetTimesPacket(final int iport, final int file, final int signature, final long create) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[10]];
        array[0] = -118;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, file);
        LittleEndianUtils.writeInt16At(array, 4, signature);
        array[6] = (byte)(create & 0xFF0000L);
        array[7] = (byte)((create & 0xFFFFFFFF000000L) >> 8);
        array[8] = (byte)(create & 0xFFL);
        array[9] = (byte)((create & 0xFF00L) >> 8);
        return array;
    }
    
    /**
     * Makes a 4-byte packet with code 0x9C (0x80 + 28) and the handle as a 16-bit value at bytes
     * 2-3.
     */
    static byte[] buildFindFirstPacket(final int iport, final int handle) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[28]];
        array[0] = -100;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, handle);
        return array;
    }
    
    /**
     * Makes a 14-byte packet with code 0x88 (0x80 + 8): a 16-bit handle at bytes 2-3, a 32-bit
     * period at 4-7, a 16-bit value at 8-9 and bytes 10-13 from offset.
     */
    static byte[] buildQueryVolumePacket(final int iport, final int handle, final int period, final int dword8, final long offset) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[8]];
        array[0] = -120;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, handle);
        LittleEndianUtils.writeInt32At(array, 4, period);
        LittleEndianUtils.writeInt16At(array, 8, dword8);
        array[10] = (byte)(offset & 0xFF0000L);
        array[11] = (byte)((offset & 0xFFFFFFFF000000L) >> 8);
        array[12] = (byte)(offset & 0xFFL);
        array[13] = (byte)((offset & 0xFF00L) >> 8);
        return array;
    }
    
    /**
     * Makes a 6-byte packet with code 0x92 (0x80 + 18) carrying two 16-bit lengths, at bytes 2 and
     * 4.
     */
    static byte[] buildCreateDirPacket(final int iport, final int irootlen, final int inlen) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[18]];
        array[0] = -110;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, irootlen);
        LittleEndianUtils.writeInt16At(array, 4, inlen);
        return array;
    }
    
    /**
     * Writes into a caller-owned buffer of at least 12 bytes (packetLengths[3]) rather than
     * allocating one, so the data that follows can share the same array. Byte 0 is 0x83, and the
     * last field written, counted, takes bytes 10-11.
     */
    static void fillSizedPacket(final byte[] packet, final int ihandle, final int irootlen, final int counted, final int flags, final long pfs_flags_vol_name) {
        packet[0] = -125;
        packet[1] = (byte)ihandle;
        LittleEndianUtils.writeInt16At(packet, 2, irootlen);
        packet[4] = (byte)(pfs_flags_vol_name & 0xFFL);
        packet[5] = (byte)((pfs_flags_vol_name & 0xFF00L) >> 8);
        packet[6] = (byte)(pfs_flags_vol_name & 0xFF0000L);
        packet[7] = (byte)((pfs_flags_vol_name & 0xFFFFFFFF000000L) >> 8);
        LittleEndianUtils.writeInt16At(packet, 8, flags);
        LittleEndianUtils.writeInt16At(packet, 10, counted);
    }
    
    /**
     * Makes a 4-byte packet with code 0x8E (0x80 + 14) and the buffer length as a 16-bit value at
     * bytes 2-3.
     */
    static byte[] buildReadDirPacket(final int iport, final int buflen) {
        final byte[] ret = new byte[CDMVirtualDriver.packetLengths[14]];
        ret[0] = -114;
        ret[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(ret, 2, buflen);
        return ret;
    }
    
    /**
     * Keeps bytes 1 and up of the header, replaces byte 0 with 0x9D and puts a 16-bit data length
     * right after the header, followed by the data. writeInt16At returns the offset just past what
     * it wrote. Example: a 4-byte header and 10 data bytes give 16 bytes, with the length at 4-5
     * and the data at 6-15.
     */
    static byte[] concatPacket(final byte[] header, final byte[] data) {
        final byte[] result = new byte[header.length + data.length + 2];
        result[0] = -99;
        System.arraycopy(header, 1, result, 1, header.length - 1);
        final int msg_len_ptr = LittleEndianUtils.writeInt16At(result, header.length, data.length);
        System.arraycopy(data, 0, result, msg_len_ptr, data.length);
        return result;
    }
    
    /**
     * Same layout as concatPacket, with code 0x9F; null data is encoded as length 0 with no
     * payload, so the result is header.length + 2 bytes.
     */
    static byte[] concatOptionalPacket(final byte[] header, final byte[] data) {
        final int dataLength = (data != null) ? data.length : 0;
        final byte[] result = new byte[header.length + dataLength + 2];
        result[0] = -97;
        System.arraycopy(header, 1, result, 1, header.length - 1);
        LittleEndianUtils.writeInt16At(result, header.length, dataLength);
        if (data != null && dataLength != 0) {
            System.arraycopy(data, 0, result, header.length + 2, data.length);
        }
        return result;
    }
    
    /**
     * After the header come three 16-bit lengths (six bytes) and then the parts in order. first
     * must not be null, while second or third may be null and are then written as length 0.
     * Example: a 4-byte header with parts of 3, none and 2 bytes gives 4 + 6 + 3 + 2 = 15 bytes,
     * with the parts at offsets 10 and 13.
     */
    static byte[] concatMultiPartPacket(final byte[] header, final byte[] first, final byte[] second, final byte[] third) {
        int totalLength = header.length + first.length + 6;
        if (second != null) {
            totalLength += second.length;
        }
        final byte[] result = new byte[third != null ? totalLength + third.length : totalLength];
        result[0] = -98;
        System.arraycopy(header, 1, result, 1, header.length - 1);
        int offset = LittleEndianUtils.writeInt16At(result, header.length, first.length);
        final int secondLength = (second != null) ? second.length : 0;
        offset = LittleEndianUtils.writeInt16At(result, offset, secondLength);
        offset = LittleEndianUtils.writeInt16At(result, offset, third != null ? third.length : 0);
        System.arraycopy(first, 0, result, offset, first.length);
        offset += first.length;
        if (second != null && secondLength != 0) {
            System.arraycopy(second, 0, result, offset, second.length);
            offset += second.length;
        }
        if (third != null && third.length != 0) {
            System.arraycopy(third, 0, result, offset, third.length);
        }
        return result;
    }
    
    /**
     * Byte 0 is command_id + 128, which gives the same high-bit form as the fixed codes. The
     * buffer is always 8 bytes (packetLengths[4]), and port_number is written after total_cmd_len,
     * at bytes 6-7.
     */
    static byte[] buildRequestPacket(final int iport, final int case_sensitive_key, final int port_number, final int total_cmd_len, final byte command_id) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[4]];
        array[0] = (byte)(command_id + 128);
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, case_sensitive_key);
        LittleEndianUtils.writeInt16At(array, 4, total_cmd_len);
        LittleEndianUtils.writeInt16At(array, 6, port_number);
        return array;
    }
    
    /**
     * Makes a 6-byte packet with code 0x80 (command 0); case_sensitive_key goes at bytes 2-3 and
     * port_number at 4-5.
     */
    static byte[] buildOpenRequest(final int iport, final int case_sensitive_key, final int port_number) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[0]];
        array[0] = -128;
        array[1] = (byte)iport;
        LittleEndianUtils.writeInt16At(array, 2, case_sensitive_key);
        LittleEndianUtils.writeInt16At(array, 4, port_number);
        return array;
    }
    
    /**
     * Builds a 24-byte reply (packetLengths[22] plus 4) with code 0x96. Bytes 4-7 carry total
     * bytes (block count times block size) and bytes 8-11 carry available bytes, both least
     * significant byte first. Byte 13 is set to 16, and byte 20 is 2 only when local_initiated.
     * The sizes come from StatFs on fullFileSystemPath.
     */
    static byte[] buildVolumeInfoReply(final int flags, final int iport, final boolean local_initiated, final String fullFileSystemPath) {
        final byte[] array = new byte[CDMVirtualDriver.packetLengths[22] + 4];
        array[0] = -106;
        array[1] = (byte)flags;
        array[2] = (byte)(iport & 0xFF);
        array[3] = (byte)((iport & 0xFF00) >> 8);
        final StatFs freeSpaceInfo = new StatFs(fullFileSystemPath);
        final int blocks = freeSpaceInfo.getBlockSize();
        final long pcluster_count_vol_name = freeSpaceInfo.getAvailableBlocks() * blocks;
        final long pcluster_sectors_fs_flags = freeSpaceInfo.getBlockCount() * blocks;
        array[7] = (byte)((pcluster_sectors_fs_flags & 0xFFFFFFFF000000L) >> 24);
        array[6] = (byte)((pcluster_sectors_fs_flags & 0xFF0000L) >> 16);
        array[5] = (byte)((pcluster_sectors_fs_flags & 0xFF00L) >> 8);
        array[4] = (byte)(pcluster_sectors_fs_flags & 0xFFL);
        array[11] = (byte)((pcluster_count_vol_name & 0xFFFFFFFF000000L) >> 24);
        array[10] = (byte)((pcluster_count_vol_name & 0xFF0000L) >> 16);
        array[9] = (byte)((pcluster_count_vol_name & 0xFF00L) >> 8);
        array[8] = (byte)(pcluster_count_vol_name & 0xFFL);
        array[12] = 0;
        array[13] = 16;
        array[15] = (array[14] = 0);
        array[19] = (array[18] = (array[17] = (array[16] = 0)));
        if (local_initiated) {
            array[20] = 2;
        }
        array[23] = (array[22] = (array[21] = 0));
        return array;
    }
    
    /**
     * Lays out the same 20-byte volume block as buildVolumeInfoReply, but places the flags at byte
     * 14 and appends the pVolumeInfo3 length at bytes 24-25, two zero bytes, and the payload from
     * byte 28. The array is 20 + 8 + payload, so a 3-byte payload gives a 31-byte reply.
     */
    public static byte[] generateVolumeInfo3Reply(final int len, final int dwControlFlags, final byte[] pVolumeInfo3, final String strVolumeName) {
        final byte[] data = new byte[CDMVirtualDriver.packetLengths[22] + 8 + pVolumeInfo3.length];
        data[0] = -106;
        data[1] = (byte)len;
        data[2] = (byte)(dwControlFlags & 0xFF);
        data[3] = (byte)((dwControlFlags & 0xFF00) >> 8);
        final StatFs space = new StatFs(strVolumeName);
        // blocksize is a long, so the products below are computed in 64 bits.
        final long blocksize = space.getBlockSize();
        final long availableBlocks = space.getAvailableBlocks() * blocksize;
        final long totalBlocks = space.getBlockCount() * blocksize;
        int idx = 0;
        // SIZES_GT_4GB (4) is both the flag written to byte 20 and the marker checked below; a
        // volume of exactly 4 GB does not set it, because the test is strictly greater.
        if (totalBlocks > CDMVirtualDriver.SIZE_4GB) {
            idx = CDMVirtualDriver.SIZES_GT_4GB;
        }
        data[7] = (byte)((totalBlocks & 0xFFFFFFFF000000L) >>> 24);
        data[6] = (byte)((totalBlocks & 0xFF0000L) >>> 16);
        data[5] = (byte)((totalBlocks & 0xFF00L) >>> 8);
        data[4] = (byte)(totalBlocks & 0xFFL);
        // For a volume over 4 GB, byte 4 (and byte 8 for free space below) is overwritten with
        // bits 32-39 of the size.
        if (idx == CDMVirtualDriver.SIZES_GT_4GB) {
            data[4] = (byte)((totalBlocks & 0xFF00000000L) >>> 32);
        }
        data[11] = (byte)((availableBlocks & 0xFFFFFFFF000000L) >>> 24);
        data[10] = (byte)((availableBlocks & 0xFF0000L) >>> 16);
        data[9] = (byte)((availableBlocks & 0xFF00L) >>> 8);
        data[8] = (byte)(availableBlocks & 0xFFL);
        if (idx == CDMVirtualDriver.SIZES_GT_4GB) {
            data[8] = (byte)((availableBlocks & 0xFF00000000L) >>> 32);
        }
        data[12] = 0;
        data[13] = 0;
        data[14] = 16;
        data[15] = 0;
        data[16] = (data[17] = (data[18] = (data[19] = 0)));
        data[23] = (data[22] = (data[21] = (data[20] = 0)));
        data[20] = (byte)(idx & 0xFF);
        // The payload length is written little-endian as 16 bits, so only the low 16 bits of a
        // longer payload's length are sent.
        data[24] = (byte)(pVolumeInfo3.length & 0xFF);
        data[25] = (byte)((pVolumeInfo3.length & 0xFF00) >>> 8);
        data[28 - 2] = (data[28 - 1] = 0);
        System.arraycopy(pVolumeInfo3, 0, data, 28, pVolumeInfo3.length);
        return data;
    }
    
    /**
     * Uses decodeServerString, then turns every '?' into '-'; encodeString likewise substitutes
     * '-' (0x2D) for characters it cannot encode.
     */
    String decodeString(final byte[] data, final int msg_len, final int offset) {
        return decodeServerString(data, msg_len, offset).replace('?', '-');
    }
    
    /**
     * Each entry is a 12-byte fixed part: date, time, 32-bit size, attributes, name length and the
     * low byte of the short-name length. When UTF-8 is on, a 13th byte holds the high byte of the
     * short-name length. The name bytes and then the short-name bytes follow. Example: an 8-byte
     * name and no short name take 20 bytes without UTF-8, or 21 with it.
     */
    static void writeFindStructs(final byte[] data, int data_offset, final LongFindStruct[] lfs, final int outbuff_offset, final int f_index, final CDMFileSystemHandler fsh) {
        for (int i = f_index; i < outbuff_offset; ++i) {
            final LongFindStruct fs = lfs[i];
            data[data_offset] = (byte)(fs.date & 0xFF);
            data[data_offset + 1] = (byte)((fs.date & 0xFF00) >> 8);
            data[data_offset + 2] = (byte)(fs.time & 0xFF);
            data[data_offset + 3] = (byte)((fs.time & 0xFF00) >> 8);
            data[data_offset + 4] = (byte)(fs.size & 0xFF);
            data[data_offset + 5] = (byte)((fs.size & 0xFF00) >> 8);
            data[data_offset + 6] = (byte)((fs.size & 0xFF0000) >> 16);
            data[data_offset + 7] = (byte)((fs.size & 0xFF000000) >> 24);
            data[data_offset + 8] = (byte)(fs.attributes & 0xFF);
            data[data_offset + 9] = (byte)((fs.attributes & 0xFF00) >> 8);
            data[data_offset + 10] = (byte)(fs.nameLength & 0xFF);
            data[data_offset + 11] = (byte)(fs.shortNameLength & 0xFF);
            int k = 0;
            if (fsh.isUtf8Supported()) {
                data[data_offset + 12] = (byte)((fs.shortNameLength & 0xFF00) >> 8);
                k = 1;
            }
            // The copy length is read back from byte 10, which was just written from nameLength.
            System.arraycopy(fs.nameBytes, 0, data, data_offset + 12 + k, data[data_offset + 10]);
            if (fs.shortNameLength > 0) {
                System.arraycopy(fs.shortNameBytes, 0, data, data_offset + 12 + k + data[data_offset + 10], fs.shortNameLength);
            }
            // Advances by the same sizes that were written, so the next entry starts immediately
            // after this one's short name.
            data_offset += 12 + k + fs.nameLength + fs.shortNameLength;
        }
    }
    
    /**
     * Runs only on ARC devices with non-empty session settings. It splits three
     * semicolon-separated lists and walks them by the index of the first list. Each mapping that
     * stack.updateDriveMapping reports as positive raises driveCount. A JSONException stops the
     * loop, but mappings made before it remain.
     */
    private void mapAttachedStorageDevices() {
        final JSONObject jInit = this.getSessionInfo().getSettings();
        if (PlatformUtils.isArcDevice(this.getContext()) && jInit != null) {
            try {
                if (jInit.length() != 0) {
                    final String[] strMountFilePath = jInit.get("MountedDriveFilePaths").toString().split(";");
                    final String[] strSystemNameList = jInit.get("MountedDriveSdCardStates").toString().split(";");
                    final String[] strMountedDevNames = jInit.get("MountedDriveVolumeNames").toString().split(";");
                    for (int idx = 0; idx < strMountFilePath.length; ++idx) {
                        if (this.stack.updateDriveMapping(strMountFilePath[idx], strSystemNameList[idx], strMountedDevNames[idx]) > 0) {
                            ++this.driveCount;
                        }
                    }
                }
            }
            catch (JSONException e) {
                LogFacade.logError("CDMVirtualDriver", "Exception while updating the drive mapping info for Linux VDA : " + e.getMessage());
            }
        }
    }
    

    /**
     * sdcardAccessLevel is static and shared by every instance. It is written by initialize from
     * the profile, by the async fetch in loadSdcardAccessLevel and by applySdcardAccessLevel.
     */
    public static void setSdcardAccessLevel(int accessLevel) {
        sdcardAccessLevel = accessLevel;
    }

    /**
     * Handles command 2 (CLOSE) and command 28, which differ only in the utf8 flag. The 16-bit
     * value read is passed to fsh.closeFile, and a null result sends no reply. The same value is
     * then used as the handle for sendDownloadEvent.
     */
    @SneakyThrows
    void handleRead(int idx, final VirtualStream vStream, boolean utf8) {
        int reqlen = vStream.readUInt2();
        byte[] buffer = this.fsh.closeFile(idx, reqlen, utf8);
        if (buffer != null) {
            this.sendBytes(vStream, buffer, 0, buffer.length);
        }
        sendDownloadEvent(reqlen);
    }

    public static int getSdcardAccessLevel() {
        return sdcardAccessLevel;
    }

    private static String getStringFromBytes(byte[] bytes) {
        return "";
    }

    /**
     * Parses the server's initialization block. The length field counts four bytes beyond the
     * payload read here, so a value under 4 is rejected as a protocol error. Fields are
     * little-endian 16-bit pairs: version low at 0-1, version high at 2-3, flags at 4-5, then
     * cache values.
     */
    @SneakyThrows
    void handleConnect(int idx, final VirtualStream vStream) {
        int ulen = vStream.readUInt2() - 4;
        if (ulen < 0) {
            throw new ProtocolException("CDM invalid connect length: " + (ulen + 4));
        }
        // The buffer holds at least 14 bytes, so the fields logged below can be indexed even when
        // the server sends fewer. Positions that were not read stay zero.
        byte[] inbuf = new byte[Math.max(ulen, 14)];
        vStream.readBytes(inbuf, 0, ulen);
        this.versionHigh = (int)(inbuf[2] & 0xFF) + (int)((inbuf[3] & 0xFF) << 8);
        final int uFlags = (int)(inbuf[4] & 0xFF) + (int)((inbuf[5] & 0xFF) << 8);
        // Flags are passed to fsh before the reply and the encoding choice below, and both of
        // those ask fsh.isUtf8Supported().
        if (this.fsh != null) {
            this.fsh.setConnectValidFlags(versionHigh, uFlags);
        }

        LogFacade.logInfo("CDMVirtualDriver", String.format("Initialization Info: VersionLow=%d, " +
                        "VersionHigh=%d, Flags=0x%X, CacheFlags=0x%X, CacheTOLow=%d, " +
                        "CacheTOHigh=%d, CacheTrans=%d",
                (int)(inbuf[0] & 0xFF) + (int)((inbuf[1] & 0xFF) << 8),
                this.versionHigh,
                uFlags,
                (int)(inbuf[6] & 0xFF) + (int)((inbuf[7] & 0xFF) << 8),
                (int)(inbuf[8] & 0xFF) + (int)((inbuf[9] & 0xFF) << 8),
                (int)(inbuf[10] & 0xFF) + (int)((inbuf[11] & 0xFF) << 8),
                (int)(inbuf[12] & 0xFF) + (int)((inbuf[13] & 0xFF) << 8)));

        // Only servers reporting a high version of 4 or more get the connect reply; older ones get
        // no answer to this command.
        if (this.versionHigh >= 4) {
            final byte[] keyMapRedirReply = generateConnectReply(idx);
            this.sendBytes(vStream, keyMapRedirReply, 0, keyMapRedirReply.length);
        }

        // Starts the async access-level fetch; it may finish after this method returns.
        loadSdcardAccessLevel();

        // use UTF-8 for CDM strings when the server supports it, otherwise the server's encoding
        this.serverEncodingForCdm = wd.getServerEncoding();
        if ((this.fsh != null) && (this.fsh.isUtf8Supported())) {
            // 65001 is the UTF-8 code page number. LongFindStruct gets the same encoding on the
            // next line, so find results and decoded names use one charset.
            this.serverEncodingForCdm = PlatformUtils.getWindowsCharset(65001);
        }
        LongFindStruct.setStringEncoding(this.serverEncodingForCdm);
    }

    private byte[] encodeString(String strVal) {
        return encodeString(strVal, serverEncodingForCdm);
    }

    /**
     * Converts a null string to an empty array. Unmappable or malformed characters become 0x2D
     * ('-') instead of failing, and a CharacterCodingException is logged and also yields an empty
     * array.
     */
    public static byte[] encodeString(String strVal, String encoding) {
        if (strVal == null) {
            return new byte[] {};
        }

        Charset charset = Charset.forName(encoding);
        byte[] fillByte = new byte[]{0x2D};
        CodingErrorAction codingErrorHandlingMode = CodingErrorAction.REPLACE;

        if (null != charset) {
            CharsetEncoder encoder = charset.newEncoder();
            encoder.replaceWith(fillByte);
            encoder.onUnmappableCharacter(codingErrorHandlingMode);
            encoder.onMalformedInput(codingErrorHandlingMode);
            try {
                ByteBuffer encodedBuf = encoder.encode(CharBuffer.wrap(strVal));
                // CharsetEncoder.encode can return a buffer whose backing array is longer than the
                // encoded data. In that case only the first limit() bytes are copied; otherwise
                // the backing array is returned directly.
                if (encodedBuf.limit() < encodedBuf.capacity())
                {
                    byte[] encodedBytes = new byte[encodedBuf.limit()];
                    for (int i = 0; i < encodedBuf.limit(); i++) {
                        encodedBytes[i] = encodedBuf.get(i);
                    }
                    return encodedBytes;
                }
                else {
                    return encodedBuf.array();
                }
            } catch (CharacterCodingException e) {
                LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
            }
        }
        return new byte[] {};
    }

    /**
     * Builds the 10-byte reply (packetLengths[23]) with code 0x97 = 0x80 + 23 (CONNECT). Byte 4
     * carries the key-mapped flag and byte 6 the value 10. Byte 8 is 9 when fsh supports UTF-8 and
     * 3 otherwise. fsh must be set before this is called.
     */
    private byte[] generateConnectReply(final int enginePort)  {
        final int CDM_KEYMAPPED = 1;
        byte[] connectReply = new byte[CDMVirtualDriver.packetLengths[23]];
        connectReply[0] = (byte)0x97;
        connectReply[1] = (byte)enginePort;
        connectReply[2] = connectReply[3] = 0;
        connectReply[4] = CDM_KEYMAPPED;
        connectReply[5] = 0;
        connectReply[6] = 10;
        connectReply[7] = 0;
        connectReply[8] = (byte)(fsh.isUtf8Supported() ? 9 : 3);
        connectReply[9] = 0;
        return connectReply;
    }

    /**
     * Reads a name length, four 16-bit fields and then the name, in the order the stream carries
     * them. The decoded name and fields go to fsh.createDirectory, whose returned buffer is sent
     * unchanged.
     */
    @SneakyThrows
    void handleCreateFile(int idx, final VirtualStream vStream) {
        int reqlen = vStream.readUInt2();
        int vp1 = vStream.readUInt2();
        int vp2 = vStream.readUInt2();
        int vp3 = vStream.readUInt2();
        int vp4 = vStream.readUInt2();
        byte[] nameb = new byte[reqlen];
        vStream.readBytes(nameb, 0, reqlen);
        String fn = decodeString(nameb, reqlen, 0);
        byte[] buffer = this.fsh.createDirectory(idx, vp1, vp2, vp3, vp4, fn);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Reads a name length, five 16-bit fields and then the name bytes. These go to
     * fsh.openOrCreateFile together with the Android context.
     */
    @SneakyThrows
    void handleMoveFile(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int vp1 = vStream.readUInt2();
        int vp2 = vStream.readUInt2();
        int vp3 = vStream.readUInt2();
        int vp4 = vStream.readUInt2();
        int vp5 = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.openOrCreateFile(idx, vp1, vp2, vp3, vp4, vp5, fn, this.getContext());
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 0: five 16-bit fields follow the name length, then the name; these are passed to
     * fsh.createOrOpenFile.
     */
    @SneakyThrows
    void handleOpenExisting(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int filename_template = vStream.readUInt2();
        int notr_1 = vStream.readUInt2();
        int notr_2 = vStream.readUInt2();
        int vp4 = vStream.readUInt2();
        int vp5 = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.createOrOpenFile(idx, filename_template, notr_1, notr_2, vp4, vp5, fn, this.getContext());
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Reads only a length and a name; the reply comes from fsh.deleteDirectory.
     */
    @SneakyThrows
    void handleDeleteDirectory(int idx, final VirtualStream vStream) {
        int reqlen = vStream.readUInt2();
        byte[] namebytes = new byte[reqlen];
        vStream.readBytes(namebytes, 0, reqlen);
        String fn = decodeString(namebytes, reqlen, 0);
        byte[] buffer = this.fsh.deleteDirectory(idx, fn);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 12: the decoded name is passed to fsh.deleteFile and its reply is sent.
     */
    @SneakyThrows
    void handleSetAttributes(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.deleteFile(idx, fn);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * The 32-bit value is recorded as the download counter's start time for this handle before
     * fsh.setFileSize runs. sendDownloadEvent later compares it with the bytes counted by
     * handleWriteBurst.
     */
    @SneakyThrows
    void handleSetEndOfFile(int idx, final VirtualStream vStream) {
        int uTransationID = vStream.readUInt2();
        long ul32 = vStream.readUInt4();
        if (this.fsh.getFileDownload(uTransationID) != null)  {
            this.fsh.getFileDownload(uTransationID).setStartTime(ul32);
        }
        byte[] buffer = this.fsh.setFileSize(idx, uTransationID, ul32);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    @SneakyThrows
    void handleLock(int idx, final VirtualStream vStream) {
        int lt = vStream.readUInt2();
        int lo = vStream.readInt4();
        int len = vStream.readInt4();
        int lockFlags = vStream.readUInt1();
        // safeLock, which initialize clears once drive C is mapped, is passed along to the
        // handler.
        byte[] buffer = this.fsh.unlockFile(idx, lt, lo, len, lockFlags, this.safeLock);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    @SneakyThrows
    void handleGetFileInfo(int idx, final VirtualStream vStream) {
        int uTransationID = vStream.readUInt2();
        long irootlen = vStream.readUInt4();
        int fi_level = vStream.readUInt1();
        // Only information level 2 is answered, through fsh.getFileSize; any other level gets no
        // reply at all.
        if (fi_level == 2) {
            final byte[] buffer = this.fsh.getFileSize(idx, uTransationID, irootlen);
            this.sendBytes(vStream, buffer, 0, buffer.length);
        }
    }

    @SneakyThrows
    void handleWriteAt(int idx, final VirtualStream vStream) {
        // Reads a 16-bit handle and two signed 32-bit values for fsh.seekFile.
        int hf = vStream.readUInt2();
        int vp1 = vStream.readInt4();
        int rl = vStream.readInt4();
        byte[] buffer = this.fsh.seekFile(idx, hf, vp1, rl);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 7 only drops the find context for the handle and sends no reply.
     */
    @SneakyThrows
    void handleFindClose(int idx, final VirtualStream vStream) {
        int handle = vStream.readUInt2();
        this.fsh.removeFindContext(handle);
    }

    /**
     * Same as handleFindFirst, except that the stream carries a starting index which is passed
     * through. The path is decoded with decodeServerString, so '?' characters are kept, unlike
     * with decodeString.
     */
    @SneakyThrows
    void handleFindFirstIndex(int idx, final VirtualStream vStream) {
        int nl_path = vStream.readUInt2();
        int nl_regex = vStream.readUInt2();
        int index = vStream.readUInt2();
        int stype = vStream.readUInt1();
        byte[] namebytes = new byte[nl_path];
        vStream.readBytes(namebytes, 0, nl_path);
        String dirname = decodeServerString(namebytes, nl_path, 0);
        byte[] buffer = this.fsh.findFirst(idx, index, nl_regex, stype, dirname);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    @SneakyThrows
    void handleFindFirst(int idx, final VirtualStream vStream) {
        int nl_path = vStream.readUInt2();
        int nl_regex = vStream.readUInt2();
        int stype = vStream.readUInt1();
        byte[] namebytes = new byte[nl_path];
        vStream.readBytes(namebytes, 0, nl_path);
        String dirname = decodeServerString(namebytes, nl_path, 0);
        // Starts at index 0; handleFindFirstIndex supplies its own index.
        byte[] buffer = this.fsh.findFirst(idx, 0, nl_regex, stype, dirname);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Continues a search by handle; len and the save type come from the stream and go straight to
     * fsh.findNext.
     */
    @SneakyThrows
    void handleFindNext(int idx, final VirtualStream vStream) {
        int handle = vStream.readUInt2();
        int len = vStream.readUInt2();
        int savetype = vStream.readUInt1();
        byte[] buffer = this.fsh.findNext(idx, handle, len, savetype);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 8: the decoded name is passed to fsh.getFileAttributes.
     */
    @SneakyThrows
    void handleQueryFileInfo(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.getFileAttributes(idx, fn);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    @SneakyThrows
    void handleReadDirectory(int idx, final VirtualStream vStream) {
        int nl_path = vStream.readUInt2();
        int index = vStream.readUInt2();
        int stype = vStream.readUInt1();
        byte[] namebytes = new byte[nl_path];
        vStream.readBytes(namebytes, 0, nl_path);
        String dirname = decodeString(namebytes, nl_path, 0);
        // The reply budget is the larger request size when the winstation driver allows high
        // throughput (maxRequestSize2), otherwise getMaxByteCount(). Twenty bytes are held back
        // from it. Example: with a packet size of at least 1460, 1046 - 20 = 1026 bytes.
        int bb = wd.canUseWDHighThroughput() ? getMaxByteCount2() : getMaxByteCount();
        bb -= 20;
        String encoding = this.serverEncodingForCdm;
        byte[] buffer = this.fsh.getAttributesWithEa(idx, dirname, index, stype, bb, encoding);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Reads one 16-bit value and answers with fsh.getFileTime's buffer.
     */
    @SneakyThrows
    void handleGetVolumeInfo(int idx, final VirtualStream vStream) {
        int iHandle = vStream.readUInt2();
        byte[] buffer = this.fsh.getFileTime(idx, iHandle);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Two single-byte fields follow the three 16-bit ones, before the name. The same size budget
     * as handleReadDirectory is computed, including the 20-byte holdback.
     */
    @SneakyThrows
    void handleOpenPlus(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int nevercreate = vStream.readUInt2();
        int openplus_type = vStream.readUInt2();
        int openaccess = vStream.readUInt1();
        int notr_3 = vStream.readUInt1();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        final String fn = decodeString(namebytes, nlength, 0);
        final int bb = (wd.canUseWDHighThroughput() ? getMaxByteCount2() : getMaxByteCount()) - 20;
        final String encoding = this.serverEncodingForCdm;
        final byte[] retval = this.fsh.openFileWithData(idx, openplus_type, fn, nevercreate, openaccess, notr_3, this.safeLock, bb, encoding, getContext());
        this.sendBytes(vStream, retval, 0, retval.length);
    }

    /**
     * Command 1: the transaction id and decoded name go to fsh.openFile along with safeLock and
     * the context.
     */
    @SneakyThrows
    void handleOpen(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int iTransactionID = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.openFile(idx, iTransactionID, fn, this.safeLock, this.getContext());
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 3: a single array holds the 12-byte header (packetLengths[3]) plus room for length
     * data bytes. fsh.readFile fills it from offset 12 and returns how much of it to send.
     * Example: length 100 allocates 112 bytes, and only the returned count is written.
     */
    @SneakyThrows
    void handleWriteFile(int idx, final VirtualStream vStream) {
        int hf = vStream.readUInt2();
        long toffset = vStream.readUInt4();
        int length = vStream.readUInt2();
        byte[] fsreply = new byte[packetLengths[3] + length];
        int replyLength = this.fsh.readFile(idx, hf, toffset, length, fsreply, packetLengths[3]);
        this.sendBytes(vStream, fsreply, 0, replyLength);
    }

    /**
     * Command 17: the same single-buffer scheme as handleWriteFile, with a 14-byte header
     * (packetLengths[17]). The five fields are read in stream order and passed to
     * fsh.readFileIfModified in a different order.
     */
    @SneakyThrows
    void handleReadFile(int idx, final VirtualStream vStream) {
        int hf = vStream.readUInt2();
        int uReadBufSize = vStream.readUInt2();
        int readFlags = vStream.readUInt2();
        long lOffset = vStream.readUInt4(); // Offset
        long l0 = vStream.readUInt4();
        int length = vStream.readUInt2();
        byte[] fsreply = new byte[packetLengths[17] + length];
        int replyLength = this.fsh.readFileIfModified(idx, hf, lOffset, length, l0, readFlags, uReadBufSize, fsreply, packetLengths[17]);
        this.sendBytes(vStream, fsreply, 0, replyLength);
    }

    @SneakyThrows
    void handleRenameFile(int idx, final VirtualStream vStream) {
        int source_nlength = vStream.readUInt2();
        int target_nlength = vStream.readUInt2();
        // Both names arrive back to back in one read, and the target is decoded starting at offset
        // source_nlength. Example: lengths 6 and 8 read 14 bytes, with the target at bytes 6-13.
        byte[] namebytes = new byte[source_nlength + target_nlength];
        vStream.readBytes(namebytes, 0, source_nlength + target_nlength);
        String source_name = decodeString(namebytes, source_nlength, 0);
        String target_name = decodeString(namebytes, target_nlength, source_nlength);
        byte[] buffer = this.fsh.renameFile(idx, source_name, target_name);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }

    /**
     * Command 9: the name and one 16-bit field go to fsh.setFileAttributes.
     */
    @SneakyThrows
    void handleGetFileTimes(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int notr_1 = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] buffer = this.fsh.setFileAttributes(idx, fn, notr_1);
        this.sendBytes(vStream, buffer, 0, buffer.length);

    }

    /**
     * Command 11: three 16-bit fields are passed to fsh.lockRegion and no name is read.
     */
    @SneakyThrows
    void handleGetFileAttributes(int idx, final VirtualStream vStream) {
        int vp1 = vStream.readUInt2();
        int vp2 = vStream.readUInt2();
        int vp3 = vStream.readUInt2();
        byte[] buffer = this.fsh.lockRegion(idx, vp1, vp2, vp3);
        this.sendBytes(vStream, buffer, 0, buffer.length);

    }

    /**
     * The volume name comes from cdmContext for the decoded path and is encoded with the session
     * encoding. versionHigh, which handleConnect stored, is also passed to fsh.getVolumeInfo.
     */
    @SneakyThrows
    void handleGetVolumeName(int idx, final VirtualStream vStream) {
        int nlength = vStream.readUInt2();
        int notr_1 = vStream.readUInt2();
        byte[] namebytes = new byte[nlength];
        vStream.readBytes(namebytes, 0, nlength);
        String fn = decodeString(namebytes, nlength, 0);
        byte[] volumeName = encodeString(this.cdmContext.getVolumeName(fn));
        byte[] buffer = this.fsh.getVolumeInfo(idx, notr_1, fn, this.versionHigh, volumeName);
        this.sendBytes(vStream, buffer, 0, buffer.length);
    }
    
    /**
     * Used for commands 4, 25 and 26, with the raw command byte passed as sid so that
     * fsh.writeFile can tell them apart. After the reply, the payload length is added to the
     * handle's download counter. That running total is what sendDownloadEvent later compares with
     * the recorded start time.
     */
    @SneakyThrows
    void handleWriteBurst(final int port, final VirtualStream vStream, final byte sid) {
        final int file_handle = vStream.readUInt2();
        final long offset = vStream.readUInt4();
        final int length = vStream.readUInt2();
        final byte[] buffer = new byte[length];
        vStream.readBytes(buffer, 0, length);
        final byte[] returnData = this.fsh.writeFile(port, file_handle, offset, length, buffer, sid);
        this.sendBytes(vStream, returnData, 0, returnData.length);
        if (this.fsh.getFileDownload(file_handle) != null) {
            this.fsh.getFileDownload(file_handle).addBytes(length);
        }
    }
    
    /**
     * A 16-bit count is followed by that many 16-bit handles, all handed to fsh.clearBursts; no
     * reply is sent. A count of zero yields an empty array.
     */
    @SneakyThrows
    void handleStoppedBurstWrites(final int port, final VirtualStream vStream) {
        final int handle_count = vStream.readUInt2();
        final int[] handles = new int[handle_count];
        for (int idx = 0; idx < handle_count; ++idx) {
            handles[idx] = vStream.readUInt2();
        }
        this.fsh.clearBursts(handles);
    }
    
    /**
     * Decodes with serverEncodingForCdm and falls back to the platform default charset when
     * decoding fails. The result is cut at the first NUL, so for example bytes "A", 0, "B" give
     * "A".
     */
    String decodeServerString(final byte[] data, final int msg_len, final int offset) {
        String bln = null;
        final Charset charset = Charset.forName(this.serverEncodingForCdm);
        if (null != charset) {
            final CharsetDecoder decoder = charset.newDecoder();
            try {
                bln = decoder.decode(ByteBuffer.wrap(data, offset, msg_len)).toString();
            }
            catch (CharacterCodingException handler) {
                bln = null;
            }
        }
        if (bln == null) {
            bln = new String(data, offset, msg_len);
        }
        final int x = bln.indexOf(0);
        if (x != -1) {
            bln = bln.substring(0, x);
        }
        return bln;
    }
    
    /**
     * Every reply goes through this single write point.
     */
    void sendBytes(final VirtualStream vStream, final byte[] buffer, final int Offset, final int len) {
        vStream.writeBytes(buffer, Offset, len);
    }

    /**
     * The context is taken from the stack once and cached, so setStack has to have run before the
     * first call.
     */
    Context getContext() {
        if (mContext == null) {
            mContext = this.stack.getContext();
        }

        return mContext;
    }
    
    /**
     * Returns 1046 when the winstation's maximum packet size is at least 1460, otherwise 498.
     */
    @Override
    public int getMaxByteCount() {
        if (this.wd.getMaxPacketSize() >= 1460) {
            return 1046;
        }
        return 498;
    }
    
    @Override
    public int getMaxByteCount2() {
        return this.maxRequestSize2;
    }
    
    /**
     * Six requests' worth: 6276 bytes with large packets, 2988 otherwise.
     */
    @Override
    public int getMaxWindowSize() {
        return this.getMaxByteCount() * 6;
    }
    
    @Override
    public int getMaxWindowSize2() {
        return this.maxWindowSize2;
    }
    
    /**
     * Runs only when the analytics flag is on and a counter exists for the handle. The event is
     * sent only when some bytes were counted and the count equals the value set by
     * handleSetEndOfFile. The counter is removed in either case, so each handle reports at most
     * once. Exceptions are logged and not rethrown.
     */
    void sendDownloadEvent(int uHandle) {
        try {
            if (FeatureFlags.getInstance().getBoolean("rfandroid_analytics_ws", Boolean.TRUE)) {
                TransferCounter file = fsh.getFileDownload(uHandle);
                if (file != null) {
                    if ((file.getBytesTransferred() == 0) || (file.getBytesTransferred() != file.getStartTime())) {
                        LogFacade.logVerbose(TAG, "Not sending File.Download event, probably the file not downloaded completely.");
                    } else {
                        final CasEventHandler caseEventHandler = new CasEventHandler();
                        LogFacade.logVerbose(TAG, "Sending CAS event for file : " + file.getKey() + " : " + file.getBytesTransferred() + " : " + file.getStartTime());
                        caseEventHandler.sendFileDownloadEvent(stack.isSessionActive(), stack.getHostName(), getContext(), sessionSharingkey, file);
                    }
                    fsh.removeFileDownload(uHandle);
                }
            }
        }
        catch (Exception e) {
            LogFacade.logError(TAG, "Exception while sending File.Download event to event hub : " + e.toString());
        }
    }
    
    public void setFsh(final CDMFileSystemHandler value) {
        this.fsh = value;
    }
    
    /**
     * Caches the winstation driver and the stack; wd, getContext and getAccessPolicy all depend on
     * this having run.
     */
    @Override
    public void setStack(final SessionStack stack) {
        super.setStack(stack);
        this.wd = stack.getWinstationDriver();
        this.stack = stack;
    }
    
    /**
     * Forwards to cdmContext, which initialize creates only when storage is mounted.
     */
    @Override
    public void setDisplay(final SessionContext value) {
        super.setDisplay(value);
        this.cdmContext.setDisplay(value);
    }
    
    /**
     * Resets driveCount to 0 and reads the session sharing key and the access level from the
     * profile. For FTA launches the profile's mount point is treated as mounted and removable,
     * with writability taken from the directory itself. Otherwise Android external storage is
     * used, and "mounted_ro" counts as mounted but not writeable.
     */
    @Override
    public final void initialize(final Profile s) {
        this.cdmPrefDialog = new EmptyCallback();
        this.driveCount = 0;
        this.sessionSharingkey = s.getProperty("SessionSharingKey");
        sdcardAccessLevel = Profile.ProfileValues.getInt(s, ICAProfile.sdCardAccessLevelKey, 10, 3);
        boolean b_mount_ok = false;
        boolean b_writeable = false;
        boolean b_removable = true;
        File target_dir = null;
        String ext_media_state = "";
        if (Profile.ProfileValues.getBoolean2(s, "IsFtaAppLaunch", false)) {
            b_mount_ok = true;
            b_removable = true;
            ext_media_state = "mounted";
            target_dir = new File(Profile.ProfileValues.getString3(s, "CdmFtaMountPoint", ""));
            b_writeable = target_dir.canWrite();
        }
        else {
            ext_media_state = Environment.getExternalStorageState();
            final boolean is_readonly = ext_media_state.equals("mounted_ro");
            b_mount_ok = (ext_media_state.equals("mounted") || is_readonly);
            target_dir = Environment.getExternalStorageDirectory();
            b_removable = Environment.isExternalStorageRemovable(target_dir);
            b_writeable = !is_readonly;
        }
        // cdmContext and fsh exist only on this branch; when storage is unavailable they stay null
        // and driveCount stays 0.
        if (b_mount_ok) {
            // 1252 is a Windows code page number; handleConnect later replaces this with the
            // server's encoding or UTF-8.
            this.serverEncodingForCdm = PlatformUtils.getWindowsCharset(1252);
            this.mustPrompt = false;
            this.cdmContext = new CDMContext();
            this.fsh = new CDMFileSystemHandler(this.cdmContext, this.display);
            // A read-only mount gets a handler but no drive letter, because only the exact
            // "mounted" state maps C.
            if ("mounted".equals(ext_media_state) && target_dir != null) {
                final String abp = target_dir.getAbsolutePath();
                if (this.fsh.isPathValid(abp, false)) {
                    this.cdmContext.setDriveMapping('C', CDMPaths.getCanonicalDirectory(abp), this.mustPrompt, this.mustPrompt, b_writeable, b_removable, EngineStrings.getBundle().getString("CDM_SDCARD_VOLUME_NAME"));
                    this.driveCount = 1;
                    this.safeLock = false;
                    this.enableReadAhead = Profile.ProfileValues.getBoolean2(s, "EnableReadAhead", true);
                    final int max_windowsize = Profile.ProfileValues.getInt(s, Profile.ProfileValues.key("user", "WFClient", "MaxWindowSize2"), 10, 62500);
                    // The window size read from the profile is capped at 65535, the largest value
                    // that fits in 16 bits.
                    this.maxWindowSize2 = Math.min(max_windowsize, 65535);
                    this.maxRequestSize2 = Profile.ProfileValues.getInt(s, Profile.ProfileValues.key("user", "WFClient", "MaxRequestSize2"), 10, 4116);
                }
            }
        }
    }

    /**
     * Only the first call does anything, because the flag is cleared before the helper runs. The
     * helper is shared with loadSdcardAccessLevel and is created by whichever of the two runs
     * first.
     */
    void promptOnFirstAccess() {
        if (bFirstTimeCdmPrompt) {
            bFirstTimeCdmPrompt = false;
            if(mCDMHelper == null) {
                mCDMHelper = new CDMPermissionHelper(getContext(), getSessionInfo(), this.getAccessPolicy(), this::onPermissionResult);
            }

            mCDMHelper.configureVDWithAccessValue();
        }
    }

    public boolean isCDMReadWriteHappened() {
        return isCDMReadWriteHappened;
    }

    /**
     * Does nothing unless the current activity has focus; the prompt is posted to the main looper
     * so that UpsParser runs on the UI thread.
     */
    void promptForPermission() {
        if(this.isCurrentActivityInFocus()) {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());

            mainThreadHandler.post(() -> UpsParser.getInstance().promptUser(getSessionInfo()));
        }
    }

    private CDMPermissionHelper mCDMHelper;

    private boolean bFirstTimeCdmPrompt = true;
    /**
     * Passed to the VirtualDriver constructor.
     */
    private static final VirtualDriverParameters CDM_MODULE_PARAMETERS = new VirtualDriverParameters("Drive Mapping", 1, 4, "CTXCDM ", 131072, 0, 0);
    private static final long SIZE_4GB = 4294967296L;
    private static final byte CONNECT = 0x17;
    /**
     * Fixed header sizes in bytes, indexed by command number. The -1 entries are never used to
     * size a buffer in this class.
     */
    static final int[] packetLengths = new int[] { 6, 6, -1, 12, 8, 9, 9, -1, 14, 4, 10, 6, 4, 4, 4, 4, -1, 14, 6, 6, 6, 10, 20, 10, -1, 8, 8, -1, 4, 0, 0, 0 };
    private static int sdcardAccessLevel = 0;
    /**
     * Drive type bytes; addInitResponseData writes the values 1 and 2 as literals instead of using
     * these names.
     */
    private static final byte CDM_USBDISK = 64;
    private static final byte CDM_REMOVEABLE = 1;
    private static final byte CDM_FIXED = 2;
    private CDMContext cdmContext;
    private CDMFileSystemHandler fsh;
    /**
     * Stays -1 until initialize sets it to 0 or 1; mapAttachedStorageDevices then adds one for
     * each mapped device.
     */
    private int driveCount = -1;
    /**
     * Passed to the open and lock handlers, and cleared when drive C is mapped.
     */
    private boolean safeLock = true;
    private boolean mustPrompt = true;
    private CountDownLatch latch = new CountDownLatch(1);
    private PermissionDialog cdmPrefDialog;
    private boolean enableReadAhead;
    private int cdmMaxReadAheadK;
    private int versionHigh;
    private String sessionSharingkey;
    private static final byte FIND_FIRST = 5;
    private static final byte FIND_NEXT = 6;
    private static final byte FIND_CLOSE = 7;
    private static final byte DELETE_DIRECTORY = 15;
    private WinstationDriver wd;
    private int maxRequestSize2;
    private int maxWindowSize2;
    private static final byte CLOSE = 2;
    private static final byte OPEN_PLUS = 30;
    private static final byte FIND_FIRST_INDEX = 24;
    /**
     * Set to code page 1252 by initialize and replaced in handleConnect. Both decodeServerString
     * and encodeString read it, so they fail if it is still unset.
     */
    private String serverEncodingForCdm;
    private static final byte WRITE_IN_BURST = 26;
    private static final byte WRITE_PRE_BURST = 25;
    private static final byte STOPPED_BURST_WRITES = 27;
    private static final int SIZES_GT_4GB = 4;
    /**
     * Set only by commands 3 and 4; at shutdown it decides whether the usage event is sent.
     */
    private boolean isCDMReadWriteHappened = false;
    private SessionStack stack;
    private Context mContext;

    public CDMVirtualDriver() {
        super(CDM_MODULE_PARAMETERS);
    }

    /**
     * Runs fetchCSTAccess on the common fork-join pool and stores the result in the static level.
     * Callers do not wait for it, so reads made right after handleConnect may still see the
     * profile value.
     */
    void loadSdcardAccessLevel() {
        if(mCDMHelper == null) {
            mCDMHelper = new CDMPermissionHelper(getContext(), getSessionInfo(), this.getAccessPolicy(), this::onPermissionResult);
        }

        CompletableFuture.supplyAsync(()-> {
            setSdcardAccessLevel(mCDMHelper.fetchCSTAccess());
            return sdcardAccessLevel;
        })
        .thenAccept(level -> LogFacade.logInfo("CDMVirtualDriver", "SD Card access level value for current store is: " + level));
    }

    DialogManager getAccessPolicy() {
        return this.stack.getStackCallback().getWindowManager().getDialogManager();
    }

    /**
     * Stores the level and reports it to analytics: 1 becomes "Read_&_Write", 2 becomes
     * "Read_Only", and any other value becomes "No_Access".
     */
    static void applySdcardAccessLevel(int accessLevel) {
        setSdcardAccessLevel(accessLevel);

        String accessLevelStr = "No_Access";
        switch (accessLevel) {
            case 1:
                accessLevelStr = "Read_&_Write";
                break;
            case 2:
                accessLevelStr = "Read_Only";
                break;
            default:
                break;
        }

        AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Storage_Access_Level", accessLevelStr);
    }

    /**
     * Callback from CDMPermissionHelper. The level is applied first, and only value 1 goes on to
     * prompt the user.
     */
    void onPermissionResult(int accessValue) {
        applySdcardAccessLevel(accessValue);

        if(accessValue == 1) {
            promptForPermission();
        }
    }


    /**
     * Each command begins with a command byte and a port byte; the handler then reads the rest of
     * the fields. Handlers must read exactly their own fields, or the next command would be parsed
     * from the wrong position.
     */
    @Override
    protected final void processCommand() throws IOException {
        final byte cmd = this.vStream.readByte();
        final int idx = this.vStream.readUInt1();
        switch (cmd) {
            // Commands 0, 1, 5, 8, 12, 13, 14, 15 and 22 trigger the one-time permission prompt
            // before they are handled.
            case 0: {
                promptOnFirstAccess();
                handleOpenExisting(idx, this.vStream);
                break;
            }
            case 1: {
                promptOnFirstAccess();
                handleOpen(idx, this.vStream);
                break;
            }
            case CDMVirtualDriver.CLOSE: {
                handleRead(idx, this.vStream, false);
                break;
            }
            // Only commands 3 and 4 mark read/write activity; burst commands 25 and 26 go through
            // the same handler without setting the flag.
            case 3: {
                handleWriteFile(idx, this.vStream);
                this.isCDMReadWriteHappened = true;
                break;
            }
            case 4: {
                handleWriteBurst(idx, this.vStream, cmd);
                this.isCDMReadWriteHappened = true;
                break;
            }
            case FIND_FIRST: {
                promptOnFirstAccess();
                handleFindFirst(idx, this.vStream);
                break;
            }
            case FIND_NEXT: {
                handleFindNext(idx, this.vStream);
                break;
            }
            case FIND_CLOSE: {
                handleFindClose(idx, this.vStream);
                break;
            }
            case 8: {
                promptOnFirstAccess();
                handleQueryFileInfo(idx, this.vStream);
                break;
            }
            case 9: {
                handleGetFileTimes(idx, this.vStream);
                break;
            }
            case 10: {
                handleGetVolumeInfo(idx, this.vStream);
                break;
            }
            case 11: {
                handleGetFileAttributes(idx, this.vStream);
                break;
            }
            case 12: {
                promptOnFirstAccess();
                handleSetAttributes(idx, this.vStream);
                break;
            }
            case 13: {
                promptOnFirstAccess();
                handleRenameFile(idx, this.vStream);
                break;
            }
            case 14: {
                promptOnFirstAccess();
                handleCreateFile(idx, this.vStream);
                break;
            }
            case DELETE_DIRECTORY: {
                promptOnFirstAccess();
                handleDeleteDirectory(idx, this.vStream);
                break;
            }
            case 17: {
                handleReadFile(idx, this.vStream);
                break;
            }
            case 18: {
                handleLock(idx, this.vStream);
                break;
            }
            case 19: {
                handleWriteAt(idx, this.vStream);
                break;
            }
            case 20: {
                handleSetEndOfFile(idx, this.vStream);
                break;
            }
            case 21: {
                handleGetFileInfo(idx, this.vStream);
                break;
            }
            case 22: {
                promptOnFirstAccess();
                handleGetVolumeName(idx, this.vStream);
                break;
            }
            case CONNECT: {
                handleConnect(idx, this.vStream);
                break;
            }
            case FIND_FIRST_INDEX: {
                handleFindFirstIndex(idx, this.vStream);
                break;
            }
            // Commands 4, 25 and 26 share handleWriteBurst, which receives the raw command byte.
            case CDMVirtualDriver.WRITE_PRE_BURST: {
                handleWriteBurst(idx, this.vStream, cmd);
                break;
            }
            case WRITE_IN_BURST: {
                handleWriteBurst(idx, this.vStream, cmd);
                break;
            }
            case STOPPED_BURST_WRITES: {
                handleStoppedBurstWrites(idx, this.vStream);
                break;
            }
            case 28: {
                handleRead(idx, this.vStream, true);
                break;
            }
            case 29: {
                handleMoveFile(idx, this.vStream);
                break;
            }
            case CDMVirtualDriver.OPEN_PLUS: {
                handleOpenPlus(idx, this.vStream);
                break;
            }
            case 31: {
                handleReadDirectory(idx, this.vStream);
                break;
            }
            // Any other value is a protocol error, including 16 and any byte above 127 (negative
            // as a Java byte).
            default: {
                throw new ProtocolException("CDM unknown command: " + ClientUtil.toHexByte(cmd));
            }
        }
    }

    /**
     * For server family 2, attached storage devices are mapped first so that driveCount includes
     * them. The output is a 16-bit count followed by a 16-bit-length-prefixed block of 4-byte
     * drive entries, then 1 and six zero 16-bit values.
     */
    @Override
    public void addInitResponseData(final PatchableOutputStream stream) {
        if (this.stack.getServerFamily() == 2) {
            mapAttachedStorageDevices();
        }
        LittleEndianUtils.writeInt16(stream, this.driveCount);
        byte[] drives = new byte[this.driveCount * 4];
        int j = 0;
        // Scans the letters 'A' through 'Z' ('[' is the character after 'Z') and stops once
        // driveCount entries have been written. Each entry is the letter, 0, the type (1 for
        // removable, 2 for fixed) and 0. Example: only C mapped and removable gives 'C', 0, 1, 0.
        for (char c = 'A'; c < '[' && j < this.driveCount; ++c) {
            if (this.cdmContext.getDrivePath(c) != null) {
                drives[j * 4] = (byte)c;
                drives[j * 4 + 1] = 0;
                if (this.cdmContext.isRemovable(c)) {
                    final byte[] array = drives;
                    final int n = j * 4 + 2;
                    array[n] |= 0x1;
                    drives[j * 4 + 3] = 0;
                }
                else {
                    drives[j * 4 + 2] = 2;
                    drives[j * 4 + 3] = 0;
                }
                ++j;
            }
        }
        // Trims the array to the entries actually found; for example, driveCount 3 with one letter
        // found leaves 4 bytes.
        if (j < this.driveCount - 1) {
            final byte[] temp = new byte[j * 4];
            System.arraycopy(drives, 0, temp, 0, temp.length);
            drives = temp;
        }
        stream.addRef16(drives);
        LittleEndianUtils.writeInt16(stream, 1);
        LittleEndianUtils.writeInt16(stream, 0);
        LittleEndianUtils.writeInt16(stream, 0);
        LittleEndianUtils.writeInt16(stream, 0);
        LittleEndianUtils.writeInt16(stream, 0);
        LittleEndianUtils.writeInt16(stream, 0);
        LittleEndianUtils.writeInt16(stream, 0);
    }

    @Override
    protected void driverStart() {
        LogFacade.logInfo("CDMVirtualDriver", "CDMVirtualDriver starting: Initializing file system handler, setting up drive mappings, and preparing virtual channel resources.");
    }

    /**
     * Checks bursts before all files are closed, then drops fsh. The usage event is sent only if a
     * read or write command ran during the session.
     */
    @Override
    protected void driverShutdown() {
        this.fsh.checkForBursts();
        this.fsh.closeAllFiles();
        this.fsh = null;
        LogFacade.logInfo("CDMVirtualDriver", "CDMVirtualDriver shutdown: Closing all file handles, clearing drive mappings, and releasing resources.");
        if (isCDMReadWriteHappened)
            sendFeatureUsageEVent();
    }

    /**
     * Reports "read" when the static level is 2 and "read-write" for any other level.
     */
    private void sendFeatureUsageEVent() {
        Map<String, String> params = new HashMap<>();

        String fieldValue = "read-write";
        if (CDMVirtualDriver.sdcardAccessLevel == 2)
            fieldValue = "read";

        params.put("fileAccess", fieldValue);

        TapAnalytics.sendEventWithMap(TapEventName.FEATURE_DEVICE_CDM, params);
    }
}
