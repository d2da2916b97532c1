/*
 * Reply command serializing window frame metrics: ten 4-byte ints, all zero as constructed,
 * interleaved with five TwiLogFont records. size adds the 40 bytes of ints to each font's own
 * size, and write emits the same items. The two agree as long as each TwiLogFont's size matches
 * its write.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiNonClientMetrics implements TwiReplyCmdInterface {

    int borderWidth;
    int scrollWidth;
    int scrollHeight;
    int captionWidth;
    int captionHeight;
    int paddedBorderWidth;
    int smCaptionWidth;
    int smCaptionHeight;
    int menuWidth;
    int menuHeight;
    TwiLogFont captionFont;
    TwiLogFont smCaptionFont;
    TwiLogFont menuFont;
    TwiLogFont statusFont;
    TwiLogFont messageFont;

    public TwiNonClientMetrics(){

        captionFont = new TwiLogFont();
        smCaptionFont = new TwiLogFont();
        menuFont = new TwiLogFont();
        statusFont = new TwiLogFont();
        messageFont = new TwiLogFont();

        borderWidth = 0;
        scrollWidth = 0;
        scrollHeight = 0;
        captionWidth = 0;
        captionHeight = 0;
        paddedBorderWidth = 0;
        smCaptionWidth= 0;
        smCaptionHeight = 0;
        menuWidth = 0;
        menuHeight = 0;

    }
    @Override
    public int size() {
        int size = 40;  // ints
        size += captionFont.size();
        size += smCaptionFont.size();
        size += menuFont.size();
        size += statusFont.size();
        size += messageFont.size();
        return size;
    }
    @Override
    public int write( byte[] writeBuf, int index ) {
        // The first six ints go out as borderWidth, scrollWidth, scrollHeight, captionWidth,
        // captionHeight, paddedBorderWidth, followed by captionFont. The small-caption and menu
        // sizes each come before their font, and the status and message fonts close the record.
        index = ArrayWriter.writeInt4(writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, index, borderWidth ), scrollWidth ), scrollHeight ), captionWidth ), captionHeight ), paddedBorderWidth);
        index = captionFont.write(writeBuf, index);
        index = ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, index, smCaptionWidth ), smCaptionHeight );
        index = smCaptionFont.write(writeBuf, index);
        index = ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, index, menuWidth ), menuHeight );
        index = menuFont.write(writeBuf, index);
        index = statusFont.write(writeBuf, index);
        index = messageFont.write(writeBuf, index);
        return index;
    }
}
