/*
 * Wraps a native Speex decoder handle and a native bit buffer, both reached through SpeexLib. init
 * must be called first: it creates the decoder state, sends the enhancement, dtx and sample-rate
 * settings, reads back the frame size and initialises the bit buffer. For each packet, readBits
 * then loads compressed bytes into the shared bit buffer and decode writes one frame of 16-bit
 * output into a byte array. Both native handles are plain numbers checked against zero before each
 * use.
 */
package com.pelvaro.speex;

public class SpeexDecoder {

    private int mode = 0;
    private int enhancement = 0;
    private int dtx = 0;
    private int frameSize = 0;
    private int sampleRate = 8000;
    private int bitDepth = 16;
    /**
     * Native handle returned by speex_decoder_init; zero means it has not been created, which
     * checkDecoder rejects.
     */
    private long decoderState = 0;
    private SpeexBits bits = new SpeexBits();
    private SpeexLib speexLib = new SpeexLib();
    int inputOffset = 0;
    int outputOffset = 0;

    public SpeexDecoder(int sampleRate, int bitDepth) {
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
    }

    private void checkBits() throws SpeexException {
        if (bits.address == 0) {
            throw new SpeexException("Invalid SpeexBits Pointer.");
        }
    }

    private void checkDecoder() throws SpeexException {
        if (decoderState == 0) {
            throw new SpeexException("Invalid Encoder Pointer.");
        }
    }

    public void readBits(byte[] bytes, int len) throws SpeexException {
        checkDecoder();
        checkBits();
        try {
            speexLib.speex_bits_read_from(bits, bytes, len);
        } catch (Error e) {
            throw new SpeexException("An Error occured while reading data : " + e.toString());
        }
    }

    public int decode(byte[] data) throws SpeexException {
        // Output holds frameSize 16-bit samples at two bytes each, so a frame size of 160 needs a
        // 320-byte array. Before init, frameSize is 0, so only an empty array passes here, and
        // checkDecoder then rejects the call.
        if (data.length != frameSize * 2) {
            throw new SpeexException("byte array length must be 2*frame size!");
        }
        checkDecoder();
        checkBits();

        try {
            int ret = speexLib.speex_decode(decoderState, bits, data);
            // Return values of -1 and above go back to the caller; anything below -1 is raised as
            // an exception.
            if (ret < -1) {
                throw new SpeexException("decode returned " + ret);
            }
            return ret;
        } catch (Error e) {
            throw new SpeexException("An Error occured while decoding data : " + e.toString());
        }
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void init(int mode) throws SpeexException {
        if (!SpeexLib.isLoaded()) {
            throw new SpeexException("jspeex is not loaded");
        }
        this.mode = mode;
        decoderState = speexLib.speex_decoder_init(mode);
        checkDecoder();
        try {
            // numeric request ids are libspeex decoder control codes
            speexLib.speex_decoder_ctl(decoderState, 0, (long) enhancement);
            speexLib.speex_decoder_ctl(decoderState, 12, (long) dtx);
            speexLib.speex_decoder_ctl(decoderState, 24, (long) this.sampleRate);
            // The value this control call returns becomes frameSize, which decode uses to check
            // its buffer length.
            frameSize = (int) speexLib.speex_decoder_ctl(decoderState, 3, (long) frameSize);
            // The bit buffer is set up only after the decoder handle exists, and checkBits
            // confirms that the native side stored a nonzero address.
            speexLib.speex_bits_init(bits);
            checkBits();
        } catch (Error e) {
            throw new SpeexException("An Error occured while initializing decoder : " + e.toString());
        }
    }
}
