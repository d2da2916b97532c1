package com.pelvaro.speex;

/**
 * A failure of the native Speex codec or of its state.
 */
public class SpeexException extends Exception {
    public SpeexException(String message) {
        super(message);
    }
}
