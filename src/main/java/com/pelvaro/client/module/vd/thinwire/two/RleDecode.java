/*
 * Decodes two-dimensional run-length bitmaps into byte or int arrays and keeps one reusable
 * decoder per depth in a static pool. decodeInt and decodeByte take a decoder out of the pool and
 * set its row length and bit depth. A bitmap under 32 bytes is then read raw; a larger one goes
 * through decodeScanLine. The decoder is reset and returned to the pool afterwards. Each command
 * yields a raw count, handled by doRawData, and then a run that repeats the left pixel or copies
 * from the row above.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.net.ProtocolException;

abstract class RleDecode extends BitmapDecoder {
    /**
     * Indexed by depth; a slot holds an idle decoder, or null while that decoder is in use.
     */
    private static final RleDecode[] decoders = new RleDecode[7];
    protected static final int RLE_2D_RAW_1BYTE = 14;
    protected static final int RLE_2D_RAW_2BYTE = 15;
    protected static final int RLE_2D_RAW_LEN_MASK = 120;
    protected static final int RLE_2D_RUN_1BYTE = 6;
    protected static final int RLE_2D_RUN_2BYTE = 7;
    protected static final int RLE_2D_RUN_LEN_MASK = 7;
    protected static final int RLE_2D_UP_RUN_MASK = 128;
    private static final int MIN_ENCODED_LENGTH = 32;

    static final void decodeInt(int depth, int width, int height, TwTwoReadStream in, int[] output,
            boolean convert) {
        RleDecodeInt decoder = (RleDecodeInt) getRleDecoder(depth);
        try {
            int minOutputLength;
            int bytesPerPixel;
            switch (depth) {
            case 4:
                minOutputLength = width * height * 2;
                bytesPerPixel = 16;
                break;

            case 5:
                minOutputLength = width * height * 3;
                bytesPerPixel = 24;
                break;

            default:
                if (depth == 6)
                    throw new ProtocolException("Unsupported decoder type: " + depth);
                throw new ProtocolException("Bad decoder type: " + depth);

            case 1:
            case 2:
            case 3:
                throw new IllegalArgumentException(new StringBuffer().append("Not a int sized bitmap format: ")
                        .append(depth).toString());
            }
            decoder.startDecoding(width, height, bytesPerPixel, in, output, convert);
            // Example: a 4 x 3 bitmap at depth 4 needs 24 bytes, under 32, so its 12 pixels are
            // read raw; at 4 x 4 it needs 32 and is decoded by scan lines.
            if (minOutputLength < 32) {
                decoder.disablePhotoCodec();
                decoder.doRawData(width * height);
            } else {
                decoder.decodeScanLine();
            }

        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // The decoder goes back to its slot even when decoding fails; depths without a decoder
            // leave the slot empty.
            if (decoder != null) {
                decoder.reset();
                decoders[depth] = decoder;
            }
        }
    }

    public static RleDecode[] getDecoders() {
        return decoders;
    }

    final static void decodeByte(int depth, int width, int height, TwTwoReadStream in, byte[] output) {
        RleDecode decoder = RleDecode.getRleDecoder(depth);
        try {
            int minOutputLength;
            switch (depth) {
            case 1:
                // Row length in bytes: width 10 at depth 1 gives (10 + 7) / 8 = 2, width 5 at
                // depth 2 gives 3, and depth 3 uses the width.
                minOutputLength = (width + 7) / 8;
                ((RleDecodeByte) decoder).startDecoding(width, height, minOutputLength, 1, in, output);
                break;

            case 2:
                minOutputLength = (width + 1) / 2;
                ((RleDecodeByte) decoder).startDecoding(width, height, minOutputLength, 4, in, output);
                break;

            case 3:
                ((RleDecode8) decoder).startDecode(width, height, in, output);
                minOutputLength = width;
                break;

            case 4:
            case 5:
                throw new IllegalArgumentException(new StringBuffer().append("Not a byte sized bitmap format: ")
                        .append(depth).toString());

            default:
                if (depth == 6)
                    throw new ProtocolException("Unsupported decoder type: " + depth);
                throw new ProtocolException("Bad decoder type: " + depth);
            }
            // For example, 2-byte rows with height 10 total 20 bytes, so they are read raw.
            if (minOutputLength * height < 32)
                decoder.doRawData(minOutputLength * height);
            else
                decoder.decodeScanLine();
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (decoder != null) {
                decoder.reset();
                decoders[depth] = decoder;
            }
        }
    }

    /**
     * The decoder is taken out of its slot under a lock, so two callers never share one. Depth
     * indexes the array before any check, so it must lie in 0 to 6; depths 0 and 6 yield null.
     */
    private final static RleDecode getRleDecoder(int depth) {
        RleDecode decoder;
        synchronized (decoders) {
            decoder = decoders[depth];
            decoders[depth] = null;
        }
        if (decoder != null)
            return decoder;

        switch (depth) {
        case 1:
        case 2:
            return new RleDecodeByte();

        case 3:
            return new RleDecode8();

        case 4:
        case 5:
            return new RleDecodeInt();

        default:
            return null;
        }
    }

    int stride;
    int bitsPerPixel;
    TwTwoReadStream stream;
    int outputIndex;
    int spareIndex;
    int endIndex;
    int runLength;
    int rawLength;
    /**
     * True repeats the pixel to the left for the run; false copies from the row above.
     */
    boolean runLeft;
    private int height;

    abstract protected void doRawData(int i) throws IOException;
    protected abstract void doRunDataLeft(int i) throws IOException;
    protected abstract void doRunDataUp(int i) throws IOException;
    protected abstract void readLengths() throws IOException;

    void decodeScanLine() {
        try {
            while (outputIndex < endIndex) {
                readLengths();
                if (rawLength != 0)
                    doRawData(rawLength);
                if (runLeft)
                    doRunDataLeft(runLength);
                else
                    doRunDataUp(runLength);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Maps a 6-bit opcode to counts: 0-22 run only, 24-34 one raw pixel, 36-40 two raw pixels,
     * 42-52 raw 3-13 with no run, 54-58 raw 3-7 with run 1, 60-61 raw 3-4 with run 2. Opcodes 23,
     * 35, 41, 53, 59 and 62 read that count from the stream, and 63 reads both, raw first.
     */
    final void parseCommand(int opCode) {
        if (opCode > 59) {
            if (opCode == 63)
                rawLength = runLength = 255;
            else {
                runLength = 2;
                if (opCode == 62)
                    opCode = 255;
                else
                    opCode -= 57;
                rawLength = opCode;
            }
        } else if (opCode > 53) {
            runLength = 1;
            if (opCode == 59)
                opCode = 255;
            else
                opCode -= 51;
            rawLength = opCode;
        } else if (opCode > 41) {
            runLength = 0;
            if (opCode == 53)
                opCode = 255;
            else
                opCode -= 39;
            rawLength = opCode;
        } else if (opCode > 35) {
            if (opCode == 41)
                opCode = 255;
            else
                opCode -= 36;
            runLength = opCode;
            rawLength = 2;
        } else if (opCode > 23) {
            if (opCode == 35)
                opCode = 255;
            else
                opCode -= 24;
            runLength = opCode;
            rawLength = 1;
        } else {
            if (opCode == 23)
                opCode = 255;
            runLength = opCode;
            rawLength = 0;
        }
        if (rawLength == 255)
            rawLength = readLength();
        if (runLength == 255)
            runLength = readLength();
        // Runs are sent one short, so opcode 30 gives raw 1 and run 30 - 24 + 1 = 7.
        runLength++;
    }

    /**
     * A count is one byte, or 255 then two bytes, or 255 then 65535 then four bytes; for example,
     * 300 is sent as 255 followed by a two-byte 300.
     */
    int readLength() {
        int length;
        try {
            length = stream.readUInt1();
            if (length == 255) {
                length = stream.readUInt2();
                if (length == 65535)
                    length = stream.readInt4();
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
        return length;
    }

    void reset() {
        // Drops the stream so that a pooled decoder keeps no reference to it.
        stream = null;
    }

    final void setup(int stride, int height, int bitsPerPixel, TwTwoReadStream stream) {
        this.stream = stream;
        this.height = height;
        this.stride = stride;
        this.bitsPerPixel = bitsPerPixel;
        endIndex = stride * height;
        outputIndex = 0;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
