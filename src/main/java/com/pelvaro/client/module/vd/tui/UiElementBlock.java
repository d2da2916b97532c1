package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * An element of a logon-UI message. Its eight-byte head starts with the two-byte size and the
 * one-byte class id, which TuiUiMessage reads to pick the element type.
 */
public abstract class UiElementBlock
{
    /** Bytes of the head that TuiUiMessage has already read: size and class id. */
    private static final int HEAD_READ_BY_MESSAGE = 3;

    /** Reads the rest of the element head, which carries nothing the client uses. */
    protected void readElementHeader(VirtualStream virtualStream) throws EOFException
    {
        virtualStream.skipBytes(TuiUiMessage.SIZEOF_ELEMENT_HEAD - HEAD_READ_BY_MESSAGE);
    }
}
