/*
 * Loads the native ctxaudio library once, when the class is first initialised, and exposes its
 * Speex bit-buffer, encoder and decoder entry points as native instance methods. A load failure is
 * logged and recorded in the static loaded flag instead of being thrown, so callers check isLoaded
 * before using any native method.
 */
package com.pelvaro.speex;

import com.pelvaro.util.LogFacade;

public class SpeexLib {

    private static boolean loaded = false;

    static {
        // Both Exception and Error are caught because a missing or incompatible library raises
        // UnsatisfiedLinkError, which an Exception handler alone would not catch.
        try {
            System.loadLibrary("ctxaudio");
            loaded = true;
        } catch (Exception e) {
            loaded = false;
            LogFacade.logError("SpeexLib", "Error message : " + LogFacade.describeThrowable(e));
        } catch (Error e) {
            loaded = false;
            LogFacade.logError("SpeexLib", "Error message : " + LogFacade.describeThrowable(e));
        }
    }

    public static final boolean isLoaded() {
        return loaded;
    }

    /* Wrapper for speex bits */
    public native void speex_bits_destroy(SpeexBits bits);

    public native void speex_bits_init(SpeexBits bits);

    public native void speex_bits_read_from(SpeexBits bits, byte[] bytes, int len);

    public native void speex_bits_reset(SpeexBits bits);

    public native int speex_bits_write(SpeexBits bits, byte[] bytes, int max_len);

    /*Decoder */
    public native int speex_decode(long state, SpeexBits bits, byte[] out);

    /**
     * The request argument is a boxed Long, so callers' primitive long values are autoboxed on
     * each call.
     */
    public native long speex_decoder_ctl(long state, int request, Long ptr);

    public native long speex_decoder_init(int mode);

    /* Encoder */
    public native void speex_encode(long state, short[] samples, SpeexBits bits, int bitrate, int vbr_quality, int use_vbr);

    public native long speex_encoder_ctl(long state, int request, Long ptr);

    public native void speex_encoder_destroy(long state);

    public native long speex_encoder_init(int mode);

}
