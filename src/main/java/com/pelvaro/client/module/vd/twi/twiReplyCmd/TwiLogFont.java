package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

/**
 * A font description inside the non-client metrics reply, laid out as the host's wide-character
 * logical font: five 4-byte integers, eight single bytes, then a face name of 32 UTF-16LE units
 * padded with zeros.
 */
class TwiLogFont {
    private static final int FACE_NAME_CHARS = 32;

    int height;
    int width;
    int escapement;
    int orientation;
    int weight;
    byte italic;
    byte underline;
    byte strikeOut;
    byte charSet;
    byte outPrecision;
    byte clipPrecision;
    byte quality;
    byte pitchAndFamily;
    String faceName = "";

    int size() {
        return 5 * 4 + 8 + FACE_NAME_CHARS * 2;
    }

    int write(byte[] writeBuf, int index) {
        index = ArrayWriter.writeInt4(writeBuf, index, height);
        index = ArrayWriter.writeInt4(writeBuf, index, width);
        index = ArrayWriter.writeInt4(writeBuf, index, escapement);
        index = ArrayWriter.writeInt4(writeBuf, index, orientation);
        index = ArrayWriter.writeInt4(writeBuf, index, weight);
        index = ArrayWriter.writeByte(writeBuf, index, italic);
        index = ArrayWriter.writeByte(writeBuf, index, underline);
        index = ArrayWriter.writeByte(writeBuf, index, strikeOut);
        index = ArrayWriter.writeByte(writeBuf, index, charSet);
        index = ArrayWriter.writeByte(writeBuf, index, outPrecision);
        index = ArrayWriter.writeByte(writeBuf, index, clipPrecision);
        index = ArrayWriter.writeByte(writeBuf, index, quality);
        index = ArrayWriter.writeByte(writeBuf, index, pitchAndFamily);
        // The last unit stays zero, so the name is always terminated.
        for (int i = 0; i < FACE_NAME_CHARS; i++) {
            char c = i < FACE_NAME_CHARS - 1 && i < faceName.length() ? faceName.charAt(i) : 0;
            index = ArrayWriter.writeInt2(writeBuf, index, c);
        }
        return index;
    }
}
