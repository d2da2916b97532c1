package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * A command the host sent on the audio channel: read from the stream after its header, then
 * queued for the driver, which acknowledges it by its header.
 */
public interface AudioHost2ClientCommand
{
    void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException;

    AudioCommandHeader getVdCommandHeader();
}
