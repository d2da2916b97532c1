package com.pelvaro.speex;

/**
 * Holds the native address of a Speex bit-packing state; speex_bits_init sets it, and zero means
 * no state.
 */
public class SpeexBits {
    public long address;
}
