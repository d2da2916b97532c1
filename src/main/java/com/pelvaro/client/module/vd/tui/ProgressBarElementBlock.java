package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * The progress bar element of a logon-UI message: the element head, then the bar's position as a
 * four-byte integer.
 */
public class ProgressBarElementBlock extends UiElementBlock
{
    private static final int COMPLETE = 100;

    private int m_currentPos;

    /**
     * @param isDone whether the status text of the same message said the logon is done; the bar
     *               then stands at its end whatever position the host sent.
     */
    public static ProgressBarElementBlock createFromStream(VirtualStream virtualStream, int elementSize, boolean isDone) throws VirtualChannelParseException, EOFException
    {
        if (elementSize < TuiUiMessage.SIZEOF_PROGRESSBAR_ELEMENT)
        {
            throw new VirtualChannelParseException("Invalid progress bar element size of " + elementSize + " received.");
        }
        ProgressBarElementBlock progressBar = new ProgressBarElementBlock();
        progressBar.readElementHeader(virtualStream);
        int pos = virtualStream.readInt4();
        virtualStream.skipBytes(elementSize - TuiUiMessage.SIZEOF_PROGRESSBAR_ELEMENT);
        progressBar.m_currentPos = isDone ? COMPLETE : pos;
        return progressBar;
    }

    public int getCurrentPos()
    {
        return m_currentPos;
    }
}
