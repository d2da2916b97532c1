/*
 * Parses a text element of a UI message from the stream: the element header, four skipped bytes,
 * then a UTF-8 string whose length is the element size less 12.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class StringElementBlock extends UiElementBlock
{
    private String m_uiString;
    /**
     * Set only when the element carries no text; TuiUiMessage passes it on when it parses a
     * following progress bar element.
     */
    boolean done;

    public static StringElementBlock createFromStream(VirtualStream virtualStream, int elementSize) throws VirtualChannelParseException, EOFException, UnsupportedEncodingException
    {
        StringElementBlock stringElementBlock = new StringElementBlock();
        stringElementBlock.readElementHeader(virtualStream);
        virtualStream.skipBytes(4);
        // With elementSize 20 this reads 8 bytes of text; a size of 12 or less yields an empty
        // string with done set to true.
        int stringSize = elementSize - 12;
        if (stringSize > 0)
        {
            stringElementBlock.m_uiString = TuiUiMessage.readStringFromUtf8Stream(virtualStream, stringSize);
            virtualStream.skipBytes(0);
        }
        else
        {
        	stringElementBlock.m_uiString = "";
        	stringElementBlock.done = true;
        }
        return stringElementBlock;
    }

    public String getStatusString()
    {
        return m_uiString;
    }
    
    public boolean isDone(){
        return done;
    }
}
