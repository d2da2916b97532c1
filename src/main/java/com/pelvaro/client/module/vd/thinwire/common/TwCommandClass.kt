package com.pelvaro.client.module.vd.thinwire.common

import com.pelvaro.client.module.vd.thinwire.common.TwConstants.CMD.Companion as C

/**
 * The Thinwire profile a command belongs to: BASIC commands come in every profile, H264 ones carry
 * the video frame, LOSSLESS_OVERLAYS draw bitmaps over it, REDUCED ones need no full profile and
 * OTHER ones only come in the full profile.
 */
enum class TwCommandClass {
    BASIC, REDUCED, H264, LOSSLESS_OVERLAYS, OTHER;

    companion object {
        @JvmStatic
        fun classifyTwCommand(cmd: Byte): TwCommandClass = when (cmd) {
            C.TW2_INIT, C.TW2_SET_MOUSE_POINTER, C.TW2_HIDE_MOUSE_POINTER, C.TW2_RESTORE_MOUSE_POINTER,
            C.TW2_START_STOPWATCH, C.TW2_STOP_STOPWATCH, C.TW2_CACHE_RECOVERY_MARKER,
            C.TW2_CREATE_SURFACE, C.TW2_DELETE_SURFACE, C.TW2_CHANGE_SURFACE,
            C.TW2_ACTIVATE_THINWIRE_REDUCER, C.TW2_END_OF_FRAME, C.TW2_FRAME_METRICS -> BASIC
            C.TW2_BITBLT_IMAGE_AVOIDCACHE, C.TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE,
            C.TW2_BITBLT_IMAGE_REGION_AVOIDCACHE, C.TW2_BITBLT_IMAGE_AVOIDCACHE_EX -> H264
            C.TW2_PARTIAL_BITBLT_TRICK, C.TW2_BITBLT_TRICK, C.TW2_BITBLT,
            C.TW2_CACHE_NEW_OBJECT, C.TW2_CACHE_NEW_OBJECT_INCOMPLETE, C.TW2_CACHE_EXTEND_OBJECT,
            C.TW2_CACHE_EXTEND_OBJECT_INCOMPLETE, C.TW2_CACHE_WRITE_DISK_OBJECTS, C.TW2_WRITE_DISK_COOKIES,
            C.TW2_CACHE_READ_DISK_OBJECT, C.TW2_CACHE_PURGE_MEMORY_CACHE,
            C.TW2_TEXT_TRACKING_DRAW, C.TW2_TEXT_TRACKING_DELETE -> LOSSLESS_OVERLAYS
            C.TW2_NULL_CLIP_REGION, C.TW2_SIMPLE_CLIP_REGION, C.TW2_COMPLEX_CLIP_REGION,
            C.TW2_SOLID_FILL, C.TW2_SOLID_FILL_NEW_COLOR, C.TW2_SOLID_FILL_NO_CLIPPING,
            C.TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING, C.TW2_SCR_TO_SCR_BLT -> REDUCED
            else -> OTHER
        }
    }
}
