/*
 * Parses a UI message command body into an application name, a request id, a 64-bit option mask
 * and up to two element blocks. createFromStream checks the outer size, then reads a nested
 * header, the fixed message block and the name. It then reads one element and, if exactly 12 bytes
 * remain, a second one. A running byte count lets it skip whatever is left, so the stream ends at
 * the message boundary.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class TuiUiMessage
{
    public static final int SIZEOF_ELEMENT_HEAD = 8;
    public static final int SIZEOF_ULONG = 4;
    public static final int SIZEOF_PROGRESSBAR_ELEMENT = 12;
    
    private static final int TUI_MESSAGE_BLOCK_SIZE = 20;
    /**
     * 4 + 20 + 8 + 12 = 44, the smallest packet size accepted.
     */
    private static final int MIN_TUI_MSG_PACKET_SIZE = (TuiCommandHeader.HEADER_SIZE + TUI_MESSAGE_BLOCK_SIZE + SIZEOF_ELEMENT_HEAD + SIZEOF_PROGRESSBAR_ELEMENT);
    private static final int TUICIVD_MSG_BODY_TXT_CLASS_ID = 1;
    private static final int TUICIVD_MSG_PROGRESS_BAR_CLASS_ID = 2;

    private String m_appName;
    private int m_messageRequestId;
    private long m_msgOptBitMask;
    private StringElementBlock m_stringElement;
    private ProgressBarElementBlock m_progressBarElement;
    
    public static TuiUiMessage createFromStream(VirtualStream virtualStream, TuiCommandHeader tuiCommandHeader) throws EOFException, UnsupportedEncodingException, VirtualChannelParseException
    {
        int tuiUiMessageTotalSize = tuiCommandHeader.getByteCount();
        if ( tuiUiMessageTotalSize < MIN_TUI_MSG_PACKET_SIZE)
        {
            throw new VirtualChannelParseException("Invalid packet size of " + tuiUiMessageTotalSize + " received.");
        }

        // The nested header's byte count covers the 20-byte message block plus the name, so a
        // count of 28 gives an 8-byte name.
        int appNameLength = TuiCommandHeader.createFromStream(virtualStream).getByteCount() - TUI_MESSAGE_BLOCK_SIZE;
        TuiUiMessage tuiUiMessage = new TuiUiMessage();
        tuiUiMessage.m_messageRequestId = virtualStream.readInt4();
        // The mask keeps each 32-bit word unsigned, so the sign bit of the low word cannot spread
        // into the high word when the two are combined.
        long low = virtualStream.readInt4() & 0x0ffffffffL;
        long high = virtualStream.readInt4() & 0x0ffffffffL;
        tuiUiMessage.m_msgOptBitMask = (low | (high << 32));
        int reserved1 = virtualStream.readInt2();
        int reserved2 = virtualStream.readByte();
        int reserved3 = virtualStream.readByte();
        if (appNameLength > tuiUiMessageTotalSize - TUI_MESSAGE_BLOCK_SIZE)
        {
            throw new VirtualChannelParseException("Invalid application name size of " + appNameLength + " received.");
        }
        tuiUiMessage.m_appName = readStringFromUtf8Stream(virtualStream, appNameLength);
        
        // The 2-byte reserved value read above is used as a count of padding bytes to skip, and it
        // is added to the running total.
        virtualStream.skipBytes(reserved1);
        int totalByteRead = TUI_MESSAGE_BLOCK_SIZE + appNameLength + reserved1;

        boolean isStringDone = false;
        totalByteRead += readSingleElementBlock(virtualStream, tuiUiMessage, isStringDone);

        // Example: a total of 60 with an 8-byte name, no padding and a 20-byte first element
        // leaves 12 bytes after 48 read. Those are taken as a second element, read with the text
        // element's done flag.
        if ((tuiUiMessageTotalSize - totalByteRead) == SIZEOF_PROGRESSBAR_ELEMENT) {
        	StringElementBlock sElement = tuiUiMessage.m_stringElement;
        	isStringDone = (sElement != null && sElement.isDone());
            totalByteRead += readSingleElementBlock(virtualStream, tuiUiMessage, isStringDone);
        }
    
        // Drops any trailing bytes that were not consumed, so the next command starts at the right
        // place.
        virtualStream.skipBytes(tuiUiMessageTotalSize - totalByteRead);
        return tuiUiMessage;
    }

    /**
     * Reads the 2-byte size and the 1-byte class id and builds the matching element. It returns
     * the declared size, not the bytes actually consumed. A second element of the same class
     * replaces the first.
     */
    private static int readSingleElementBlock(VirtualStream virtualStream, TuiUiMessage tuiMessage, boolean isDone) throws EOFException, UnsupportedEncodingException, VirtualChannelParseException {
        int elementSize = virtualStream.readInt2();
        int classId = virtualStream.readByte();
        if (classId == TUICIVD_MSG_BODY_TXT_CLASS_ID)
        {
            tuiMessage.m_stringElement = StringElementBlock.createFromStream(virtualStream, elementSize);
        }
        else if (classId == TUICIVD_MSG_PROGRESS_BAR_CLASS_ID )
        {
            tuiMessage.m_progressBarElement = ProgressBarElementBlock.createFromStream(virtualStream, elementSize, isDone);
        }
        else
        {
            throw new VirtualChannelParseException("Detected unknown classId in readSingleElementBlock");
        }
        return elementSize;
    }

    public static String readStringFromUtf8Stream(VirtualStream virtualStream,int sizeInByte) throws EOFException, UnsupportedEncodingException
    {
        // Returns null, not an empty string, when the size is zero or less.
        String string = null;
        if (sizeInByte > 0)
        {
            byte[] byteString = new byte[sizeInByte];
            virtualStream.readBytes(byteString, 0, sizeInByte);
            string = new String(byteString, "UTF-8");
        }
        return string;
    }

    public String getAppName()
    {
        return m_appName;
    }

    public ProgressBarElementBlock getProgressBarInformation()
    {
        return m_progressBarElement;
    }

    public StringElementBlock getStatusStringInformation()
    {
        return m_stringElement;
    }
}
