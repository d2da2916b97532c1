/*
 * Lets an audio decoder ask whether the channel holds audio focus.
 */
package com.pelvaro.client.module.vd.audio;

public interface IAudioFocusQueryCallback {
    boolean haveAudioFocus();
}
