/*
 * Wraps a native Speex encoder handle and a native bit buffer, both reached through SpeexLib. init
 * must run first: it creates the encoder, reads the frame size, pushes the configured options and
 * initialises the bit buffer. Each encode call then feeds exactly one frame of samples into the
 * bit buffer. writeBits copies the accumulated bytes out and resets the buffer, and destroy
 * releases both native objects. samplesEncoded and bytesWritten keep running totals across all
 * calls on one instance.
 */
package com.pelvaro.speex;

public class SpeexEncoder {

    private int quality = 0;
    /**
     * Stays 0 unless changed, and while it is 0 init skips the two control calls guarded by it,
     * including the one that sends vadThreshold.
     */
    private int vbrQuality = 0;
    private int complexity = 6;
    private int vadThreshold = 8;
    /**
     * Sent on every init, whatever vbr flag was given to the constructor.
     */
    private int vbrEnabled = 3;
    private int frameSize = 0;
    private int sampleRate = 16000;
    private int bitrate = 16;
    private int channels = 1;
    private int vbr = 0;
    private long encoderState = 0;
    private SpeexBits bits = new SpeexBits();
    private SpeexLib speexLib = new SpeexLib();

    private int samplesEncoded = 0;
    private int bytesWritten = 0;

    public SpeexEncoder(int sampleRate, int bitRate, int channels, boolean vbr) {
        this.sampleRate = sampleRate;
        this.bitrate = bitRate;
        this.channels = channels;
        // The boolean is stored as 1 or 0 because the native encode call takes an int.
        this.vbr = (vbr ? 1 : 0);
    }

    private void checkBits() throws SpeexException {
        if (bits.address == 0) {
            throw new SpeexException("Invalid SpeexBits Pointer.");
        }
    }

    private void checkEncoder() throws SpeexException {
        if (encoderState == 0) {
            throw new SpeexException("Invalid Encoder Pointer.");
        }
    }


    public int writeBits(byte[] data) throws SpeexException {
        checkBits();
        try {
            int written = speexLib.speex_bits_write(bits, data, data.length);
            // Because the buffer is reset after each copy, every writeBits returns only the bytes
            // accumulated since the previous writeBits.
            speexLib.speex_bits_reset(bits);
            bytesWritten = bytesWritten + written;
            return written;
        } catch (Error e) {
            throw new SpeexException("An Error occured while reading data : " + e.toString());
        }
    }

    public void destroy() throws SpeexException {
        // Both native frees are attempted even if the first one fails. Errors are held and
        // reported afterwards in one SpeexException, and the encoder's error is shown when both
        // fail.
        Error freeBits = null;
        Error freeEncoder = null;
        try {
            speexLib.speex_bits_destroy(bits);
            freeBits = null;
        } catch (Error e) {
            freeBits = e;
        }
        try {
            speexLib.speex_encoder_destroy(encoderState);
            freeEncoder = null;
        } catch (Error e) {
            freeEncoder = e;
        }
        if (freeBits != null || freeEncoder != null) {
            throw new SpeexException("An Error occured while destroying pointers : " + (freeEncoder != null ? freeEncoder : freeBits).toString());
        }
    }

    public void encode(short[] samples) throws SpeexException {
        checkEncoder();
        checkBits();

        // checkEncoder runs first, so before init the call fails on the zero handle rather than on
        // this length check.
        if (samples.length != frameSize) {
            throw new SpeexException("byte array length must be 2*frame size!");
        }

        try {
            speexLib.speex_encode(encoderState, samples, bits, bitrate, channels, vbr);
            // Counts samples, not bytes: a 320-sample frame adds 320.
            samplesEncoded = samplesEncoded + samples.length;
        } catch (Error e) {
            throw new SpeexException("An Error occured while encoding data : " + e.toString());
        }
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void init(int mode) throws SpeexException {
        if (!SpeexLib.isLoaded()) {
            throw new SpeexException("jspeex is not loaded");
        }
        // The mode argument is both stored as quality and passed to speex_encoder_init.
        this.quality = mode;
        encoderState = speexLib.speex_encoder_init(mode);
        checkEncoder();
        try {
            // numeric request ids are libspeex encoder control codes
            frameSize = (int) speexLib.speex_encoder_ctl(encoderState, 3, 0L);
            speexLib.speex_encoder_ctl(encoderState, 16, (long) vbrEnabled);
            speexLib.speex_encoder_ctl(encoderState, 24, (long) sampleRate);
            if (vbrQuality != 0) {
                speexLib.speex_encoder_ctl(encoderState, 12, (long) vbrQuality);
                speexLib.speex_encoder_ctl(encoderState, 14, (long) vadThreshold);
            }
            // complexity starts at 6, so this call runs unless the field is set to zero or below.
            if (complexity > 0) {
                speexLib.speex_encoder_ctl(encoderState, 4, (long) complexity);
            }
            speexLib.speex_bits_init(bits);
            checkBits();
        } catch (Error e) {
            throw new SpeexException("An Error occured while initializing the encoder : " + e.toString());
        }
    }
}
