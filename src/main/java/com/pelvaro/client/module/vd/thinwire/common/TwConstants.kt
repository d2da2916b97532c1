/*
 * Collects the thinwire protocol's numeric codes into nested holder classes: server command bytes,
 * client-to-server message bytes, capability IDs, graphics and color capability flags, color
 * formats, profiles and codec bits. Shared limits and mode numbers sit in the outer companion. The
 * only value the holders share is STR_UNRECOGNIZED, which several lookup functions return, or
 * compare against, as their fallback text. Each helper turns a raw code into readable text. The
 * bit-field helpers walk an int one bit at a time and join the names of the set bits. The only
 * state is the constants and one lookup table that ColorFormats builds once in its companion init,
 * so the functions can be called in any order.
 */
package com.pelvaro.client.module.vd.thinwire.common

import android.annotation.SuppressLint
import com.pelvaro.hdx.client.ReceiverConfigFile.TwMode
import com.pelvaro.hdx.client.util.UnsignedInts

/**
 * The outer class serves only as a namespace. Every member lives in a companion object, so callers
 * reach values such as TwConstants.CMD.TW2_INIT without creating an instance.
 */
class TwConstants {
    /**
     * Command codes are stored as signed Bytes. Writing 0x90.toByte() keeps the hex form readable,
     * while the stored value is -112, which is what a Kotlin Byte holding that bit pattern
     * compares equal to.
     */
    class CMD {
        companion object {
            const val TW2_INIT: Byte = 0x90.toByte()
            const val TW2_SET_MOUSE_POINTER: Byte = 0x91.toByte()
            const val TW2_HIDE_MOUSE_POINTER: Byte = 0x92.toByte()
            const val TW2_RESTORE_MOUSE_POINTER: Byte = 0xbc.toByte()
            const val TW2_NULL_CLIP_REGION: Byte = 0x93.toByte()
            const val TW2_SIMPLE_CLIP_REGION: Byte = 0x94.toByte()
            const val TW2_COMPLEX_CLIP_REGION: Byte = 0x95.toByte()
            const val TW2_NEW_SOLID_BRUSH: Byte = 0x96.toByte()
            const val TW2_NEW_PATTERN_BRUSH: Byte = 0x97.toByte()
            const val TW2_CHANGE_TEXT_MODE: Byte = 0x98.toByte()
            const val TW2_CHANGE_TEXT_COLOR: Byte = 0x99.toByte()
            const val TW2_CHANGE_TEXT_BACKGROUND_COLOR: Byte = 0x9A.toByte()
            const val TW2_CHANGE_PALETTE: Byte = 0x9B.toByte()

            /**
             * The drawing operations run from 0x9C through 0xA5 with no gaps.
             */
            const val TW2_SOLID_FILL: Byte = 0x9C.toByte()
            const val TW2_SOLID_FILL_NEW_COLOR: Byte = 0x9D.toByte()
            const val TW2_SOLID_FILL_NO_CLIPPING: Byte = 0x9E.toByte()
            const val TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING: Byte = 0x9F.toByte()
            const val TW2_PARTIAL_BITBLT_TRICK: Byte = 0xA0.toByte()
            const val TW2_BITBLT_TRICK: Byte = 0xA1.toByte()
            const val TW2_SCR_TO_SCR_BLT: Byte = 0xA2.toByte()
            const val TW2_BITBLT: Byte = 0xA3.toByte()
            const val TW2_TEXTOUT: Byte = 0xA4.toByte()
            const val TW2_DRAW_PATH: Byte = 0xA5.toByte()

            /**
             * The cache and disk-cache commands fill 0xA6 through 0xB0. Entries from 0xB1 onward
             * leave out the explicit Byte type, but toByte() still makes every one a Byte, so all
             * of them can be matched in the same when.
             */
            const val TW2_CACHE_NEW_OBJECT: Byte = 0xA6.toByte()
            const val TW2_CACHE_NEW_OBJECT_INCOMPLETE: Byte = 0xA7.toByte()
            const val TW2_CACHE_EXTEND_OBJECT: Byte = 0xA8.toByte()
            const val TW2_CACHE_EXTEND_OBJECT_INCOMPLETE: Byte = 0xA9.toByte()
            const val TW2_CACHE_WRITE_DISK_OBJECTS: Byte = 0xAA.toByte()
            const val TW2_WRITE_DISK_COOKIES: Byte = 0xAB.toByte()
            const val TW2_CACHE_READ_DISK_OBJECT: Byte = 0xAC.toByte()
            const val TW2_CACHE_PURGE_MEMORY_CACHE: Byte = 0xAD.toByte()
            const val TW2_START_STOPWATCH: Byte = 0xAE.toByte()
            const val TW2_STOP_STOPWATCH: Byte = 0xAF.toByte()
            const val TW2_CACHE_RECOVERY_MARKER: Byte = 0xB0.toByte()

            const val TW2_SAVE_SCREEN_BITS = 0xB1.toByte()
            const val TW2_RESTORE_AND_FREE_SCREEN_BITS = 0xB2.toByte()
            const val TW2_FREE_SCREEN_BITS = 0xB3.toByte()
            const val TW2_CREATE_SURFACE = 0xB4.toByte()
            const val TW2_DELETE_SURFACE = 0xB5.toByte()
            const val TW2_CHANGE_SURFACE = 0xB6.toByte()
            const val TW2_ACTIVATE_THINWIRE_REDUCER = 0xBB.toByte()

            const val TW2_BITBLT_SPEEDBROWSE = 0xB7.toByte()
            const val TW2_CREATE_SPEEDBROWSE_IMAGE = 0xB8.toByte()
            const val TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = 0xBA.toByte()
            const val TW2_DELETE_SPEEDBROWSE_IMAGE = 0xB9.toByte()

            const val TW2_STRETCHIMAGE_SPEEDBROWSE = 0xBD.toByte()
            const val TW2_END_OF_FRAME = 0xBE.toByte()
            const val TW2_FRAME_METRICS = 0xC0.toByte()

            const val TW2_BITBLT_IMAGE_AVOIDCACHE = 0xC2.toByte()
            const val TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE = 0xC3.toByte()
            const val TW2_GRADIENT_FILL = 0xC4.toByte()
            const val TW2_BITBLT_IMAGE_REGION_AVOIDCACHE = 0xC5.toByte()

            const val TW2_TEXT_TRACKING_DRAW = 0xC6.toByte()
            const val TW2_TEXT_TRACKING_DELETE = 0xC7.toByte()

            const val TW2_BITBLT_IMAGE_AVOIDCACHE_EX = 0xC8.toByte()

            /**
             * String.format below uses the default locale, which Android lint flags; the
             * annotation silences that warning for this function only.
             */
            @SuppressLint("DefaultLocale")
            @JvmStatic
            fun cmdString(cmd: Int): String {
                // Only the low 8 bits of cmd are matched, because the value is narrowed with
                // toByte() before the when. For example, 0x190 and 0x90 both yield "TW2_INIT".
                // Some returned strings differ from the constant names, such as
                // "TW2_CHANGE_NEW_SOLID_BRUSH" for TW2_NEW_SOLID_BRUSH and
                // "TW2_CHANGE_BACKGROUND_COLOR" for TW2_CHANGE_TEXT_BACKGROUND_COLOR, so log
                // searches must use the returned text.
                when (cmd.toByte()) {
                    TW2_INIT -> return "TW2_INIT"
                    TW2_SET_MOUSE_POINTER -> return "TW2_SET_MOUSE_POINTER"
                    TW2_HIDE_MOUSE_POINTER -> return "TW2_HIDE_MOUSE_POINTER"
                    TW2_RESTORE_MOUSE_POINTER -> return "TW2_RESTORE_MOUSE_POINTER"
                    TW2_NULL_CLIP_REGION -> return "TW2_NULL_CLIP_REGION"
                    TW2_SIMPLE_CLIP_REGION -> return "TW2_SIMPLE_CLIP_REGION"
                    TW2_COMPLEX_CLIP_REGION -> return "TW2_COMPLEX_CLIP_REGION"
                    TW2_NEW_SOLID_BRUSH -> return "TW2_CHANGE_NEW_SOLID_BRUSH"
                    TW2_NEW_PATTERN_BRUSH -> return "TW2_CHANGE_NEW_PATTERN_BRUSH"
                    TW2_CHANGE_TEXT_MODE -> return "TW2_CHANGE_TEXT_MODE"
                    TW2_CHANGE_TEXT_COLOR -> return "TW2_CHANGE_TEXT_COLOR"
                    TW2_CHANGE_TEXT_BACKGROUND_COLOR -> return "TW2_CHANGE_BACKGROUND_COLOR"
                    TW2_CHANGE_PALETTE -> return "TW2_CHANGE_PALETTE"
                    TW2_SOLID_FILL -> return "TW2_SOLID_FILL"
                    TW2_SOLID_FILL_NEW_COLOR -> return "TW2_SOLID_FILL_NEW_COLOR"
                    TW2_SOLID_FILL_NO_CLIPPING -> return "TW2_SOLID_FILL_NO_CLIPPING"
                    TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING -> return "TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING"
                    TW2_PARTIAL_BITBLT_TRICK -> return "TW2_PARTIAL_BITBLT_TRICK"
                    TW2_BITBLT_TRICK -> return "TW2_BITBLT_TRICK"
                    TW2_SCR_TO_SCR_BLT -> return "TW2_SCR_TO_SCR_BLT"
                    TW2_BITBLT -> return "TW2_BITBLT"
                    TW2_TEXTOUT -> return "TW2_TEXTOUT"
                    TW2_DRAW_PATH -> return "TW2_DRAW_PATH"
                    TW2_CACHE_NEW_OBJECT -> return "TW2_CACHE_NEW_OBJECT"
                    TW2_CACHE_NEW_OBJECT_INCOMPLETE -> return "TW2_CACHE_NEW_OBJECT_INCOMPLETE"
                    TW2_CACHE_EXTEND_OBJECT -> return "TW2_CACHE_EXTEND_OBJECT"
                    TW2_CACHE_EXTEND_OBJECT_INCOMPLETE -> return "TW2_CACHE_EXTEND_OBJECT_INCOMPLETE"
                    TW2_CACHE_WRITE_DISK_OBJECTS -> return "TW2_CACHE_WRITE_DISK_OBJECTS"
                    TW2_WRITE_DISK_COOKIES -> return "TW2_WRITE_DISK_COOKIES"
                    TW2_CACHE_READ_DISK_OBJECT -> return "TW2_CACHE_READ_DISK_OBJECT"
                    TW2_CACHE_PURGE_MEMORY_CACHE -> return "TW2_CACHE_PURGE_MEMORY_CACHE"
                    TW2_START_STOPWATCH -> return "TW2_START_STOPWATCH"
                    TW2_STOP_STOPWATCH -> return "TW2_STOP_STOPWATCH"
                    TW2_CACHE_RECOVERY_MARKER -> return "TW2_CACHE_RECOVERY_MARKER"
                    TW2_SAVE_SCREEN_BITS -> return "TW2_SAVE_SCREEN_BITS"
                    TW2_RESTORE_AND_FREE_SCREEN_BITS -> return "TW2_RESTORE_AND_FREE_SCREEN_BITS"
                    TW2_FREE_SCREEN_BITS -> return "TW2_FREE_SCREEN_BITS"
                    TW2_CREATE_SURFACE -> return "TW2_CREATE_SURFACE"
                    TW2_DELETE_SURFACE -> return "TW2_DELETE_SURFACE"
                    TW2_CHANGE_SURFACE -> return "TW2_CHANGE_SURFACE"
                    TW2_ACTIVATE_THINWIRE_REDUCER -> return "TW2_ACTIVATE_THINWIRE_REDUCER"
                    TW2_BITBLT_SPEEDBROWSE -> return "TW2_BITBLT_SPEEDBROWSE"
                    TW2_CREATE_SPEEDBROWSE_IMAGE -> return "TW2_CREATE_SPEEDBROWSE_IMAGE"
                    TW2_DELETE_SPEEDBROWSE_IMAGE, TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK -> return "TW2_DELETE_SPEEDBROWSE_IMAGE"
                    TW2_STRETCHIMAGE_SPEEDBROWSE -> return "TW2_STRETCHIMAGE_SPEEDBROWSE"
                    TW2_END_OF_FRAME -> return "TW2_END_OF_FRAME"
                    TW2_BITBLT_IMAGE_AVOIDCACHE -> return "TW2_BITBLT_IMAGE_AVOIDCACHE"
                    TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE -> return "TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE"
                    TW2_GRADIENT_FILL -> return "TW2_GRADIENT_FILL"
                    TW2_BITBLT_IMAGE_REGION_AVOIDCACHE -> return "TW2_BITBLT_IMAGE_REGION_AVOIDCACHE"
                    TW2_TEXT_TRACKING_DRAW -> return "TW2_TEXT_TRACKING_DRAW"
                    TW2_TEXT_TRACKING_DELETE -> return "TW2_TEXT_TRACKING_DELETE"
                    TW2_BITBLT_IMAGE_AVOIDCACHE_EX -> return "TW2_CMD_BITBLT_IMAGE_AVOIDCACHE_EX"
                }
                // This line is reached only when no branch matched. The message uses the whole int
                // rather than its low byte: the decimal part goes through
                // UnsignedInts.toUnsignedLong, and the hex part formats cmd directly. %02x sets
                // only a minimum width, so 0x1C1 prints as "1c1".
                return String.format("Unrecognized command %d (0x%02x)", UnsignedInts.toUnsignedLong(cmd), cmd)
            }
        }
    }

    /**
     * PACKET_COMMAND_CACHE (0x3a) lies outside the 0x14 to 0x1e range of the TW2_C2S_* codes. This
     * holder has no lookup function, so these codes never appear as text through this class.
     */
    class COMMAND {
        companion object {
            const val PACKET_COMMAND_CACHE: Byte = 0x3a.toByte()

            const val TW2_C2S_STOPWATCH_RESULT: Byte = 0x14.toByte()
            const val TW2_C2S_ACK_TW2_INIT = 0x15.toByte()
            const val TW2_C2S_OSS_ERROR = 0x16.toByte()
            const val TW2_C2S_CAPABILITIES_UPDATE = 0x19.toByte()
            const val TW2_C2S_MONITOR_INFO_UPDATE = 0x1d.toByte()
            const val TW2_C2S_ENHANCED_MODE_CHANGE = 0x1e.toByte()
        }
    }

    /**
     * TW2_CAPUPDATE_PREFMODE and TW2_CAPUPDATE_CAPS are two codes of their own. The TW2_CAPID_*
     * values number capability IDs from 1 to 36, written in hex up to 15 and in decimal after
     * that, with no constant for 31 or 35.
     */
    class CAP {
        companion object {
            const val TW2_CAPUPDATE_PREFMODE = 0x01
            const val TW2_CAPUPDATE_CAPS = 0x02

            const val TW2_CAPID_SSB = 0x01
            const val TW2_CAPID_OSS = 0x02
            const val TW2_CAPID_PALNOREDRAW = 0x03
            const val TW2_CAPID_NEWCODEC = 0x04
            const val TW2_CAPID_MULTISIZE_BRUSH = 0x05
            const val TW2_CAPID_JPEGCODEC = 0x06
            const val TW2_CAPID_THINWIRE_REDUCER_ACTIVATION = 0x07
            const val TW2_CAPID_CAPABILITIES_UPDATE = 0x08
            const val TW2_CAPID_RESIZEIMAGE = 0x09
            const val TW2_CAPID_JPEG_THRESHOLD_OVERRIDE = 0x0a
            const val TW2_CAPID_CAN_DRAW_SEGMENTS = 0x0b
            const val TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX = 0x0c
            const val TW2_CAPID_THINWIRE_CODECS = 0x0d
            const val TW2_CAPID_END_OF_FRAME = 0x0e
            const val TW2_CAPID_LVB_CHECK = 0x0f
            const val TW2_CAPID_FRAME_METRICS = 16
            const val TW2_CAPID_MONITOR_INFO = 17
            const val TW2_CAPID_HASH_HANDLES = 18
            const val TW2_CAPID_MODE_UPDATE_STYLE = 19
            const val TW2_CAPID_GDI_PLUS_SUPPORT = 20
            const val TW2_CAPID_ATOMIC_FRAME_DISPLAY = 21
            const val TW2_CAPID_H264_MODE_CHANGE = 22
            const val TW2_CAPID_THINWIRE_PROFILE = 23
            const val TW2_CAPID_H264_PROFILE_SUPPORT = 24
            const val TW2_CAPID_ENHANCED_MODE_CHANGE = 25
            const val TW2_CAPID_IMAGE_DIRTY_REGION = 26
            const val TW2_CAPID_TEXT_TRACKING = 27
            const val TW2_CAPID_CLIENT_FPS_LIMIT = 28
            const val TW2_CAPID_SMALL_FRAMES = 29
            const val TW2_CAPID_H264_COLOR_FORMAT = 30
            const val TW2_CAPID_MONITOR_DPI = 32
            const val TW2_CAPID_PARTIAL_SCREEN_VIDEO_CODEC = 33
            const val TW2_CAPID_AVOID_CACHE = 34
            const val TW2_CAPID_PREFERRED_GRAPHICS_MODE = 36

            @JvmStatic
            fun idToString(iCapId: Int): String {
                // This is a plain Int match with no narrowing. Any value that is not listed,
                // including 0, 31, 35 and negatives, returns "(Unrecognized Capability)". That
                // text differs from STR_UNRECOGNIZED, so code comparing against STR_UNRECOGNIZED
                // will not treat it as unrecognized.
                return when (iCapId) {
                    TW2_CAPID_SSB -> "TW2_CAPID_SSB"
                    TW2_CAPID_OSS -> "TW2_CAPID_OSS"
                    TW2_CAPID_PALNOREDRAW -> "TW2_CAPID_PALNOREDRAW"
                    TW2_CAPID_NEWCODEC -> "TW2_CAPID_NEWCODEC"
                    TW2_CAPID_MULTISIZE_BRUSH -> "TW2_CAPID_MULTISIZE_BRUSH"
                    TW2_CAPID_JPEGCODEC -> "TW2_CAPID_JPEGCODEC"
                    TW2_CAPID_THINWIRE_REDUCER_ACTIVATION -> "TW2_CAPID_THINWIRE_REDUCER_ACTIVATION"
                    TW2_CAPID_CAPABILITIES_UPDATE -> "TW2_CAPID_CAPABILITIES_UPDATE"
                    TW2_CAPID_RESIZEIMAGE -> "TW2_CAPID_RESIZEIMAGE"
                    TW2_CAPID_JPEG_THRESHOLD_OVERRIDE -> "TW2_CAPID_JPEG_THRESHOLD_OVERRIDE"
                    TW2_CAPID_CAN_DRAW_SEGMENTS -> "TW2_CAPID_CAN_DRAW_SEGMENTS"
                    TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX -> "TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX"
                    TW2_CAPID_THINWIRE_CODECS -> "TW2_CAPID_THINWIRE_CODECS"
                    TW2_CAPID_END_OF_FRAME -> "TW2_CAPID_END_OF_FRAME"
                    TW2_CAPID_LVB_CHECK -> "TW2_CAPID_LVB_CHECK"
                    TW2_CAPID_FRAME_METRICS -> "TW2_CAPID_FRAME_METRICS"
                    TW2_CAPID_MONITOR_INFO -> "TW2_CAPID_MONITOR_INFO"
                    TW2_CAPID_HASH_HANDLES -> "TW2_CAPID_HASH_HANDLES"
                    TW2_CAPID_MODE_UPDATE_STYLE -> "TW2_CAPID_MODE_UPDATE_STYLE"
                    TW2_CAPID_GDI_PLUS_SUPPORT -> "TW2_CAPID_GDI_PLUS_SUPPORT"
                    TW2_CAPID_ATOMIC_FRAME_DISPLAY -> "TW2_CAPID_ATOMIC_FRAME_DISPLAY"
                    TW2_CAPID_H264_MODE_CHANGE -> "TW2_CAPID_H264_MODE_CHANGE"
                    TW2_CAPID_THINWIRE_PROFILE -> "TW2_CAPID_THINWIRE_PROFILE"
                    TW2_CAPID_H264_PROFILE_SUPPORT -> "TW2_CAPID_H264_PROFILE_SUPPORT"
                    TW2_CAPID_ENHANCED_MODE_CHANGE -> "TW2_CAPID_ENHANCED_MODE_CHANGE"
                    TW2_CAPID_IMAGE_DIRTY_REGION -> "TW2_CAPID_IMAGE_DIRTY_REGION"
                    TW2_CAPID_TEXT_TRACKING -> "TW2_CAPID_TEXT_TRACKING"
                    TW2_CAPID_CLIENT_FPS_LIMIT -> "TW2_CAPID_CLIENT_FPS_LIMIT"
                    TW2_CAPID_SMALL_FRAMES -> "TW2_CAPID_SMALL_FRAMES"
                    TW2_CAPID_H264_COLOR_FORMAT -> "TW2_CAPID_H264_COLOR_FORMAT"
                    TW2_CAPID_MONITOR_DPI -> "TW2_CAPID_MONITOR_DPI"
                    TW2_CAPID_PARTIAL_SCREEN_VIDEO_CODEC -> "TW2_CAPID_PARTIAL_SCREEN_VIDEO_CODEC"
                    TW2_CAPID_AVOID_CACHE -> "TW2_CAPID_AVOID_CACHE"
                    TW2_CAPID_PREFERRED_GRAPHICS_MODE -> "TW2_CAPID_PREFERRED_GRAPHICS_MODE"
                    else -> "(Unrecognized Capability)"
                }
            }
        }
    }

    /**
     * Each value is a single bit, so several of them combine into one int with or. There is no
     * constant for 0x400: the bits jump from GCAPS_SSB_1BYTE_PP (0x200) to GCAPS_PREFER_TW2
     * (0x800).
     */
    class GraphicsCaps {
        companion object {
            const val GCAPS_COMPLEX_CURVES = 0x00000001
            const val GCAPS_COMPLEX_CURVES_FILL = 0x00000002
            const val GCAPS_PTRS_ANIMATED = 0x00000004
            const val GCAPS_PTRS_GT_32_BY_32 = 0x00000008
            const val GCAPS_BRUSH_GT_8_BY_8 = 0x00000010
            const val GCAPS_SS_BMP_FILE = 0x00000020
            const val GCAPS_BMPS_PRECACHED = 0x00000040
            const val GCAPS_ROP4_BITBLT = 0x00000080
            const val GCAPS_RES_VARIABLE = 0x00000100
            const val GCAPS_SSB_1BYTE_PP = 0x00000200
            const val GCAPS_PREFER_TW2 = 0x00000800
            const val GCAPS_SUPPORTS_RESTORE_POINTER = 0x00001000
        }
    }

    /**
     * There are only two single-bit flags here, 0x4 and 0x8; bits 0x1 and 0x2 have no constant in
     * this holder.
     */
    class ColorCaps {
        companion object {
            const val CCAPS_16_BIT = 0x00000004
            const val CCAPS_24_BIT = 0x00000008
        }
    }

    /**
     * The color-format codes are sequential numbers from 1 to 6, not bit counts; TW2_24BPP, for
     * instance, is 5.
     */
    class ColorFormats {
        companion object {
            const val TW2_1BPP = 1
            const val TW2_4BPP = 2
            const val TW2_8BPP = 3
            const val TW2_15BPP = 4
            const val TW2_24BPP = 5
            const val TW2_32BPP = 6

            /**
             * The table has one slot for each possible unsigned byte value, so colorFormatAsString
             * can index it directly with no range check.
             */
            private val COLOR_FORMAT_NAMES = arrayOfNulls<String>(256)

            /**
             * Every slot from 0 to 255 is filled once, when the companion is first used. Slots 1
             * to 6 get their names, and all the others, including 0, get STR_UNRECOGNIZED. Because
             * STR_UNRECOGNIZED is a const, its value is available here even though it lives in the
             * outer companion.
             */
            init {
                for (i in 0..255) {
                    COLOR_FORMAT_NAMES[i] = when (i) {
                        1 -> "TW2_1BPP"
                        2 -> "TW2_4BPP"
                        3 -> "TW2_8BPP"
                        4 -> "TW2_15BPP"
                        5 -> "TW2_24BPP"
                        6 -> "TW2_32BPP"
                        else -> STR_UNRECOGNIZED
                    }
                }
            }

            @JvmStatic
            fun colorFormatAsString(byteColorFormat: Byte): String? {
                // Masking with 0xff turns a signed byte into an index from 0 to 255. A byte of
                // 0x05 gives "TW2_24BPP", and a byte of -1 reads slot 255 and gives
                // "(Unrecognized)". Since init fills every slot, the result is never null despite
                // the String? return type.
                return COLOR_FORMAT_NAMES[(byteColorFormat.toInt() and 0xff)]
            }
        }
    }

    /**
     * Profile IDs run from -1 (unspecified) to 4. The TW2_CAP_H264_PROFILE_* values are separate
     * single-bit flags that can be ORed together.
     */
    class Profile {
        companion object {
            const val THINWIRE_PROFILE_UNSPECIFIED = -1
            const val THINWIRE_PROFILE_FULL = 0
            const val THINWIRE_PROFILE_REDUCED = 1
            const val THINWIRE_PROFILE_H264 = 2
            const val THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS = 3
            const val THINWIRE_PROFILE_MODERN = 4

            const val TW2_CAP_H264_PROFILE_BASELINE = 0x00000001
            const val TW2_CAP_H264_PROFILE_HIGH = 0x00000002
            const val TW2_CAP_H264_PROFILE_CONSTRAINED_BASELINE = 0x00000004

            @JvmStatic
            fun h264ProfileToString(iH264Profile: Int): String {
                // This expects exactly one bit. A combined value such as 0x3 matches no branch and
                // falls to "Unrecognized (0x00000003)", which is why h264ProfilesToString calls it
                // once per bit.
                return when (iH264Profile) {
                    TW2_CAP_H264_PROFILE_BASELINE -> "TW2_CAP_H264_PROFILE_BASELINE"
                    TW2_CAP_H264_PROFILE_HIGH -> "TW2_CAP_H264_PROFILE_HIGH"
                    TW2_CAP_H264_PROFILE_CONSTRAINED_BASELINE -> "TW2_CAP_H264_PROFILE_CONSTRAINED_BASELINE"
                    else -> String.format("Unrecognized (0x%08x)", iH264Profile)
                }
            }

            @JvmStatic
            fun h264ProfilesToString(iH264Profiles: Int): String {
                // In case of more than one bit set, separate with spaces instead of "|"
                var sTemp = String.format("0x%08X (", iH264Profiles)
                // Zero returns early as "0x00000000 (none)". Otherwise each name is appended after
                // a space, so an input of 3 gives "0x00000003 ( TW2_CAP_H264_PROFILE_BASELINE
                // TW2_CAP_H264_PROFILE_HIGH)".
                if (iH264Profiles == 0) {
                    return sTemp + "none)"
                }

                // bitIndex visits all 32 bits. After 1 shl 31 it becomes Int.MIN_VALUE, and one
                // more shift yields 0, which ends the loop, so the sign bit of a negative input is
                // also reported. Unknown bits appear as entries of the form "Unrecognized
                // (0x...)".
                var bitIndex = 1
                while (bitIndex != 0) {
                    if ((iH264Profiles and bitIndex) != 0) {
                        sTemp += " " + h264ProfileToString(bitIndex)
                    }
                    bitIndex = bitIndex shl 1
                }

                return "$sTemp)"
            }

            // Convert a thinwire profile ID to the corresponding TwMode
            @JvmStatic
            fun toTwMode(iProfile: Int): TwMode
            {
                // FULL and REDUCED both map to CONVENTIONAL, so a TwMode cannot be mapped back to
                // a single profile. UNSPECIFIED (-1) and any unlisted ID fall through to
                // TwMode.NONE.
                return when (iProfile) {
                    THINWIRE_PROFILE_FULL -> TwMode.CONVENTIONAL
                    THINWIRE_PROFILE_REDUCED -> TwMode.CONVENTIONAL
                    THINWIRE_PROFILE_H264 -> TwMode.H264
                    THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS -> TwMode.H264_PLUS_LOSSLESS_OVERLAYS
                    THINWIRE_PROFILE_MODERN -> TwMode.MODERN
                    else -> TwMode.NONE
                }
            }

            @JvmStatic
            fun toString(iProfile: Int): String {
                // Unlike toTwMode, this gives -1 its own text, "Unspecified", and returns
                // STR_UNRECOGNIZED for unlisted IDs. It takes an Int, so it is an overload next to
                // the companion's inherited toString() and is called as Profile.toString(id).
                return when (iProfile) {
                    THINWIRE_PROFILE_FULL -> "Full"
                    THINWIRE_PROFILE_REDUCED -> "Reduced"
                    THINWIRE_PROFILE_H264 -> "H264 (no lossless overlays)"
                    THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS -> "H264 with lossless overlays"
                    THINWIRE_PROFILE_MODERN -> "Modern"
                    THINWIRE_PROFILE_UNSPECIFIED -> "Unspecified"
                    else -> STR_UNRECOGNIZED
                }
            }

            @JvmStatic
            fun toFriendlyString(iTwProfile: Int): String {
                // This returns shorter labels than toString for the same IDs and "Other" instead
                // of STR_UNRECOGNIZED for unlisted ones. Code that tests the result against
                // STR_UNRECOGNIZED has to call toString instead.
                return when (iTwProfile) {
                    THINWIRE_PROFILE_FULL -> "Full"
                    THINWIRE_PROFILE_REDUCED -> "Reduced"
                    THINWIRE_PROFILE_H264 -> "H264"
                    THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS -> "H264+Lossless Overlays"
                    THINWIRE_PROFILE_MODERN -> "Modern"
                    THINWIRE_PROFILE_UNSPECIFIED -> "Unspecified"
                    else -> "Other"
                }
            }
        }
    }

    /**
     * The three codec flags are declared as Byte, so only bits 0x1, 0x2 and 0x4 have names, even
     * though callers pass Int bit fields.
     */
    class CodecGroup {
        companion object {
            // These are bit flags
            const val THINWIRE_CODEC_GROUP_1_PEGASUS_OP_SE2D: Byte = 0x00000001
            const val THINWIRE_CODEC_GROUP_1_PEGASUS_OP_HDPHOTOE: Byte = 0x00000002
            const val THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264: Byte = 0x00000004

            @JvmStatic
            fun codecsCapBitToString(iBit: Int): String {
                // Only the low 8 bits of iBit are compared. Every single bit other than 0x1, 0x2
                // and 0x4 returns STR_UNRECOGNIZED, and bits above 0x80 narrow to 0. A multi-bit
                // value such as 0x101 narrows to 0x01 and reads as "PEGASUS_OP_SE2D".
                return when (iBit.toByte()) {
                    THINWIRE_CODEC_GROUP_1_PEGASUS_OP_SE2D -> "PEGASUS_OP_SE2D"
                    THINWIRE_CODEC_GROUP_1_PEGASUS_OP_HDPHOTOE -> "PEGASUS_OP_HDPHOTOE"
                    THINWIRE_CODEC_GROUP_1_ELEMENTAL_H264 -> "ELEMENTAL_H264"
                    else -> STR_UNRECOGNIZED
                }
            }

            @JvmStatic
            fun bitFieldToString(iCodecsBitfield: Int): String {
                var sTemp = ""

                // Zero returns "none" at once. Any nonzero input yields at least one known name or
                // an "Unrecognized bits" part, so the result is never empty.
                if (iCodecsBitfield == 0) {
                    return "none"
                }

                // remainingBits loses each bit once it has been tested, so the loop stops right
                // after the highest set bit instead of walking all 32. For a negative input it
                // runs until bit 31 is cleared.
                var remainingBits = iCodecsBitfield
                var nBitMask = 0
                var bitIndex = 1
                while (remainingBits != 0) {
                    if ((remainingBits and bitIndex) != 0) {
                        val sBitStr = codecsCapBitToString(bitIndex)
                        // Whether a bit is known depends on comparing its name with the
                        // STR_UNRECOGNIZED text, ignoring case. codecsCapBitToString and this
                        // function must therefore keep using the same fallback string.
                        if (sBitStr.equals(STR_UNRECOGNIZED, ignoreCase = true)) {
                            nBitMask = nBitMask or bitIndex   // We'd append them all to the end if mixed
                            // with known strings
                        } else {
                            if (sTemp.length > 0) {
                                sTemp += ", "
                            }

                            sTemp += sBitStr
                        }
                    }

                    remainingBits = remainingBits and bitIndex.inv() // Clear the testbit
                    bitIndex = bitIndex shl 1                        // Test the next bit
                }

                // Unknown bits are gathered and printed once, at the end. For example, 0x15 yields
                // "PEGASUS_OP_SE2D, ELEMENTAL_H264, Unrecognized bits 0x00000010", with the mask
                // in eight uppercase hex digits.
                if (nBitMask != 0) {
                    if (sTemp.length > 0) {
                        sTemp += ", "
                    }

                    val strHex = String.format("%08X", nBitMask)
                    sTemp += "Unrecognized bits 0x$strHex"
                }
                return sTemp
            }
        }
    }

    /**
     * Of these shared limits and mode numbers, only STR_UNRECOGNIZED is read by the code in this
     * class.
     */
    companion object {
        /**
         * This is the fallback text returned by ColorFormats, Profile.toString and
         * CodecGroup.codecsCapBitToString, and the text that bitFieldToString checks for. Changing
         * it changes all of them at once.
         */
        const val STR_UNRECOGNIZED = "(Unrecognized)"

        const val DEFAULT_HANDLE_POWER = 14
        /**
         * MAX_RESOLUTION_SIZE and both TW_MAX_DISPLAY_* limits equal 0x8000, which is 32768. The
         * REPORTED_MAX_* pair is the smaller 8000 by 6000.
         */
        const val MAX_RESOLUTION_SIZE = 0x00008000
        const val TW_MAX_DISPLAY_HEIGHT = 0x00008000
        const val TW_MAX_DISPLAY_WIDTH = 0x00008000

        const val REPORTED_MAX_HRES = 8000
        const val REPORTED_MAX_VRES = 6000

        /**
         * These are four consecutive mode numbers from 0 to 3. Unlike the profile and capability
         * codes, nothing in this class converts them to text.
         */
        const val  NORMAL_MODE = 0
        const val  DIVERSION_MODE = 1
        const val  RECOVERY_MODE = 2
        const val  GET_DIVERSION_MODE = 3

        const val RECOVERY_MARKER_SIZE = 21
    }
}
