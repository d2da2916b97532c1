/*
 * Implements a matched byte reducer and expander. reduce writes an LSB-first bit stream, and
 * expand rebuilds the bytes into the history buffer that both directions share. Each side makes
 * the same model updates in the same order, so they stay in step. Before each byte, a hash of the
 * three bytes in front of it is checked: on a hit one flag bit can stand for a predicted byte or
 * start a copied string, and otherwise the byte goes through a CODER that keeps nine symbol bands,
 * a small Huffman tree over the bands and a promotion permutation. configure builds the coder
 * tables, and the string state left by one call (StringLength, InString, matchPos, headPos)
 * carries into the next. On port 61, expand also walks the Thinwire command layout, using a
 * separate coder for each kind of field and resuming objects that span packets.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.MutableHexInt;
import com.pelvaro.util.LogFacade;

import java.lang.reflect.Array;

class V3Coder {
    /**
     * Bits of the source-flags byte read after a source ROP in CMD_TW2_BITBLT: 1 adds a palette
     * handle, 2 adds two unsigned XY values, and 4 replaces the handles with a two-byte number.
     */
    private static final int BITBLT_SOURCE_BMP_CONTROL_BCLIP = 2;
    private static final int BITBLT_SOURCE_BMP_CONTROL_BFROMREMOTESURFACE = 4;
    private static final int BITBLT_SOURCE_BMP_CONTROL_BHAS_PALETTE = 1;
    /**
     * Codec ids come from the high nibble of a bitmap info byte. With 0, the bitmap decoders read
     * raw pixels. With 3, a 24 bpp bitmap is routed to the general object path instead of the
     * pixel decoder.
     */
    private static final int BMP_CODEC_ID_JPEG_LOSSY = 3;
    private static final int BMP_CODEC_NULL = 0;
    /**
     * Command byte values that ExpandThinwireData switches on; each value decides which fields
     * follow the command byte and which coder each field goes through.
     */
    private static final int CMD_TW2_ACTIVATE_THINWIRE_REDUCER = 187;
    private static final int CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = 186;
    private static final int CMD_TW2_BITBLT = 163;
    private static final int CMD_TW2_BITBLT_IMAGE_AVOIDCACHE = 194;
    private static final int CMD_TW2_BITBLT_SPEEDBROWSE = 183;
    private static final int CMD_TW2_BITBLT_TRICK = 161;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT = 168;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE = 169;
    private static final int CMD_TW2_CACHE_NEW_OBJECT = 166;
    private static final int CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE = 167;
    private static final int CMD_TW2_CACHE_PURGE_MEMORY_CACHE = 173;
    private static final int CMD_TW2_CACHE_READ_DISK_OBJECT = 172;
    private static final int CMD_TW2_CACHE_RECOVERY_MARKER = 176;
    private static final int CMD_TW2_CACHE_WRITE_DISK_COOKIES = 171;
    private static final int CMD_TW2_CACHE_WRITE_DISK_OBJECTS = 170;
    private static final int CMD_TW2_CHANGE_PALETTE = 155;
    private static final int CMD_TW2_CHANGE_SURFACE = 182;
    private static final int CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR = 154;
    private static final int CMD_TW2_CHANGE_TEXT_COLOR = 153;
    private static final int CMD_TW2_CHANGE_TEXT_MODE = 152;
    private static final int CMD_TW2_COMPLEX_CLIP_REGION = 149;
    private static final int CMD_TW2_CREATE_SPEEDBROWSE_IMAGE = 184;
    private static final int CMD_TW2_CREATE_SURFACE = 180;
    private static final int CMD_TW2_DELETE_SPEEDBROWSE_IMAGE = 185;
    private static final int CMD_TW2_DELETE_SURFACE = 181;
    private static final int CMD_TW2_DRAW_PATH = 165;
    private static final int CMD_TW2_END_OF_FRAME = 190;
    private static final int CMD_TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE = 195;
    private static final int CMD_TW2_FRAME_METRICS = 192;
    private static final int CMD_TW2_FREE_SCREEN_BITS = 179;
    private static final int CMD_TW2_GRADIENT_FILL = 196;
    private static final int CMD_TW2_HANDLE_DISAMBIGUATION_DATA = 193;
    private static final int CMD_TW2_HIDE_MOUSE_POINTER = 146;
    private static final int CMD_TW2_INIT = 144;
    private static final int CMD_TW2_LVB_CHECK_DATA = 191;
    private static final int CMD_TW2_NEW_PATTERN_BRUSH = 151;
    private static final int CMD_TW2_NEW_SOLID_BRUSH = 150;
    private static final int CMD_TW2_NULL_CLIP_REGION = 147;
    private static final int CMD_TW2_PARTIAL_BITBLT_TRICK = 160;
    private static final int CMD_TW2_RESTORE_MOUSE_POINTER = 188;
    private static final int CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS = 178;
    private static final int CMD_TW2_SAVE_SCREEN_BITS = 177;
    private static final int CMD_TW2_SCR_TO_SCR_BLT = 162;
    private static final int CMD_TW2_SET_MOUSE_POINTER = 145;
    private static final int CMD_TW2_SIMPLE_CLIP_REGION = 148;
    private static final int CMD_TW2_SOLID_FILL = 156;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR = 157;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING = 159;
    private static final int CMD_TW2_SOLID_FILL_NO_CLIPPING = 158;
    private static final int CMD_TW2_START_STOPWATCH = 174;
    private static final int CMD_TW2_STOP_STOPWATCH = 175;
    private static final int CMD_TW2_STRETCHIMAGE_SPEEDBROWSE = 189;
    private static final int CMD_TW2_TEXTOUT = 164;
    /**
     * States of the reduce state machine. END_OF_SECTION_IN_STRING falls through to
     * END_OF_SECTION, which falls through to FINISH when input or output room runs out.
     */
    private static final int END_OF_SECTION = 7;
    private static final int END_OF_SECTION_IN_STRING = 6;
    private static final int END_OF_STRING = 4;
    private static final int FINISH = 8;
    /**
     * When no more than this many bytes are left at the end of the history, expand and reduce both
     * restart writing at position 4, so they choose the same positions.
     */
    private static final int FORCE_WRAP_DISTANCE = 2048;
    private static final byte HIGHEST_STOPPABLE_STATE = 6;
    /**
     * Column indexes into each four-byte bandCodes row written by MakeHuffmanCodes: code length,
     * code bits, extra-bit count and extra-bit mask.
     */
    private static final int INDEX_BIT_PATTERN = 1;
    private static final int INDEX_EXTRA_BITS_MASK = 3;
    private static final int INDEX_NR_OF_BITS = 0;
    private static final int INDEX_NR_OF_EXTRA_BITS = 2;
    private static final int INITIAL = 0;
    /**
     * InitCoder starts recalcLimit at 50. MakeHuffmanCodes raises it by half at each rebuild until
     * it reaches RECALC_COUNTDOWN_LIMIT.
     */
    private static final int INITIAL_RECALC_COUNTDOWN = 50;
    private static final int MAX_SUPPORTED_PARSER_LEVEL = 4;
    private static final int NEXT_BYTE = 2;
    private static final int NEXT_SECTION = 1;
    private static final int NEXT_STRING_BYTE = 3;
    /**
     * Band 0 holds symbol index 0 and band k holds indexes 2^(k-1) to 2^k-1, so band 8 holds 128
     * to 255 and the nine bands cover all 256 indexes.
     */
    private static final int NR_OF_BANDS = 9;
    /**
     * Bits of the CMD_TW2_DRAW_PATH flags byte. The low three bits pick strips or segments, 8 adds
     * a mix byte, 16 adds a color, and 128 means path data follows inline rather than a handle.
     */
    private static final int PATH_CONTROL_COLORCHANGE = 16;
    private static final int PATH_CONTROL_MIXCHANGE = 8;
    private static final int PATH_CONTROL_NOT_CACHED = 128;
    private static final int PATH_CONTROL_TYPE = 7;
    private static final int PATH_TYPE_SEGMENTS = 1;
    private static final int PATH_TYPE_STRIPS = 0;
    private static final int PATTERN_BRUSH_CONTROL_BHAS_PALETTE = 1;
    private static final int PATTERN_BRUSH_CONTROL_BOFFSET = 2;
    private static final int RECALC_COUNTDOWN_LIMIT = 500;
    /**
     * Bitmap type values from the low nibble of the bitmap info byte, matched in
     * ExpandThinwireData and DoContinueCurrentCommand.
     */
    private static final int TW2_15BPP = 4;
    private static final int TW2_1BPP = 1;
    private static final int TW2_24BPP = 5;
    private static final int TW2_4BPP = 2;
    private static final int TW2_8BPP = 3;
    /**
     * Object type values read after a new-object cache command; DoContinueCurrentCommand switches
     * on the same numbers.
     */
    private static final int TW2_CACHE_OBJ_ID_1BPP_GLYPH = 2;
    private static final int TW2_CACHE_OBJ_ID_BITMAP = 1;
    private static final int TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION = 5;
    private static final int TW2_CACHE_OBJ_ID_INDEX_PALETTE = 4;
    private static final int TW2_CACHE_OBJ_ID_RGB_PALETTE = 3;
    private static final int TW2_CACHE_OBJ_ID_SEGMENT = 7;
    private static final int TW2_CACHE_OBJ_ID_STRIP = 6;
    /**
     * Weighting given to every new 16 or 24 bpp bitmap by its Start method. Being negative, it
     * puts the first pixel run of a fresh bitmap on the negative branch.
     */
    private static final int TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING = -10;
    /**
     * Coder numbers passed to ExpandByte and ExpandBytes. Each one picks its own CODER, so every
     * field type builds its own statistics. Several names share a value; for example T_BUCKET_2,
     * T_COLOR_2 and T_NUMBER are all 16.
     */
    private static final byte T_BITMAP_ENCODING = 2;
    private static final byte T_BITMAP_ENCODING_EXTRA = 8;
    private static final byte T_BUCKET_0 = 14;
    private static final byte T_BUCKET_1 = 15;
    private static final byte T_BUCKET_2 = 16;
    private static final byte T_BUCKET_3 = 17;
    private static final byte T_BUCKET_4 = 18;
    private static final byte T_BUCKET_5 = 19;
    private static final byte T_COLOR_0 = 14;
    private static final byte T_COLOR_1 = 15;
    private static final byte T_COLOR_2 = 16;
    private static final byte T_COMMAND = 0;
    private static final byte T_CONTROL = 17;
    private static final byte T_FIRST_BYTE_OF_PIXEL = 3;
    private static final byte T_GLYPH_HANDLE_LOW = 1;
    private static final byte T_HANDLE_HIGH = 9;
    private static final byte T_HANDLE_LOW = 19;
    private static final byte T_NUMBER = 16;
    private static final byte T_OBJECT = 5;
    private static final byte T_SIGNED_XY = 10;
    private static final byte T_SIGNED_XY_EXTRA = 11;
    private static final byte T_SMALL_NUMBER = 18;
    private static final byte T_SPARE_NOT_STOPPABLE = 7;
    private static final byte T_SPARE_STOPPABLE = 6;
    private static final byte T_START_CLIP_RECTANGLE = 4;
    private static final byte T_UNSIGNED_XY = 12;
    private static final byte T_UNSIGNED_XY_EXTRA = 13;
    private static final int UNMATCHED_BYTE = 5;
    /**
     * Bytes of history that configure gives up for each coder beyond the count given to the
     * constructor.
     */
    private static final int V3_MAX_CODER_SIZE = 860;
    /**
     * Port number on which expand parses the Thinwire command layout instead of expanding plain
     * bytes with one coder.
     */
    private static final int V3_SPECIAL_THINWIRE_CHANNEL = 61;
    /**
     * StartOfBand[k] is the first symbol index of band k: 0, 1, 2, 4 and so on up to 128. The
     * extra entry 256 closes band 8.
     */
    private static final short[] StartOfBand = new short[9 + 1];
    /**
     * Number of extra bits after a band's code that pick the index inside that band: 0 for bands 0
     * and 1, and k-1 for band k.
     */
    private static final byte[] NrOfExtraBits = new byte[9];
    /**
     * Starting weight of each band, equal to the number of indexes it holds, so the first tree
     * built by InitCoder treats every symbol index alike.
     */
    private static final short[] InitialFrequency = new short[9];
    /**
     * Maps a symbol index to its band. For example, index 5 lies in 4..7 and maps to band 3;
     * reduce uses this to find a literal's band.
     */
    private static final byte[] IndexToBand = new byte[256];
    /**
     * Gives the next victim slot inside a band, wrapping back to the band's first index; for
     * example, 7 leads to 4. Entry 255 leads to 128, which is stored as a negative byte, so
     * readers mask it with 255.
     */
    private static final byte[] NextVictim = new byte[256];
    /**
     * Bit count of the code for a string length from 1 to 127. A length in [2^g, 2^(g+1)) takes
     * 2g+1 bits, so 1 takes 1 bit, 5 takes 5 bits and 100 takes 13.
     */
    private static final byte[] StringEncodingNrOfBits = new byte[128];
    /**
     * LSB-first length code: g zero bits, a one, then the g bits of the length minus 2^g. For
     * length 5, g is 2 and the rest is 1, giving 4 | 1 << 3 = 12.
     */
    private static final short[] StringEncodingBitPattern = new short[128];
    /**
     * Indexed by the next seven stream bits. Gives the position of the lowest set bit plus one,
     * which is the prefix length to drop; index 12 (binary 1100) gives 3.
     */
    private static final byte[] StringDecodingNrOfBits = new byte[128];
    /**
     * Gives 2 raised to the position of the lowest set bit in the seven-bit window, which is the
     * base length; index 12 gives 4.
     */
    private static final byte[] StringDecodingBaseIndex = new byte[128];
    /**
     * Gives the number of length bits after the prefix. Index 12 gives 2, so after the 3 prefix
     * bits the next two bits (01) add 1, and the length is 5, matching the encoder example.
     */
    private static final byte[] StringDecodingNrOfExtraBits = new byte[128];
    /**
     * Mask for those extra length bits, built from StringDecodingNrOfExtraBits in the static
     * block; index 12 gives 3.
     */
    private static final byte[] StringDecodingExtraBitsMask = new byte[128];
    /**
     * Total byte count of an XY value, chosen by the top two bits of its first byte.
     */
    private static final byte[] NrOfXyBytes = {1, 2, 4, 8};
    /**
     * A 1 marks nibbles 0, 5, 10 and 15. IsSourceROP reports a source only when the two nibbles of
     * a ROP are not both marked.
     */
    private static final byte[] SpecialRopCode = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Coder used for each successive color byte in DecodeColor.
     */
    private static final byte[] ColorTypes = {14, 15, 16};
    /**
     * Indexed by the low six bits of a bitmap encoding byte. The bitmap decoders split each entry
     * into a low-byte count and a high-byte count, and 255 in either one means a big number
     * follows.
     */
    private static final int[] LengthDecodeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 511, 512, 513, 514, 515, 516, 767, 768, 1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328, 65280, 769, 1025, 1281, 1537, 1793, 65281, 770, 1026, 65282, 65535};
    /**
     * Set by configure. expand rejects a coder number outside 0 to this value minus one, except on
     * port 61.
     */
    private int redexData_ActualNrOfCoders;
    /**
     * Covers bits of the low 24 that the history position field does not use; for a 16-bit history
     * it is 0xFF0000. Hash entries are compared only on these bits.
     */
    private int redexData_CheckMask;
    /**
     * Bit reservoir read from the low end. Refills keep more than 16 bits in it, so a literal of
     * up to 16 bits can always be taken.
     */
    private int redexData_CompressedBits;
    private byte redexData_CurrentBitmapType;
    private byte redexData_CurrentCodecID;
    /**
     * Nonzero while an object command still has payload to expand. expand clears it when
     * CurrentLength reaches zero.
     */
    private int redexData_CurrentCommand;
    /**
     * Payload bytes of the current object that are not yet expanded; it can span several packets.
     */
    private int redexData_CurrentLength;
    private byte redexData_CurrentObjectType;
    /**
     * Signed balance kept across packets for 16 and 24 bpp pixel runs. In 24 bpp its sign chooses
     * the pixel layout.
     */
    private int redexData_CurrentPhotographicWeighting;
    /**
     * Bitmap decoders use 2 when the next byte is an encoding byte and 3 when a pixel run is still
     * owed CurrentSubLength pixels.
     */
    private byte redexData_CurrentState;
    private int redexData_CurrentSubLength;
    private int redexData_EncodingNr;
    /**
     * Upper bound for a single decoded string length and for the bytes one expand call may
     * produce.
     */
    private int redexData_MaxVirtualWriteLength;
    /**
     * Bytes per color, set by CMD_TW2_INIT. It starts at 0, so colors before that command consume
     * nothing.
     */
    private byte redexData_NrOfColorBytes;
    /**
     * Sign of the branch a cut-off pixel run started in, kept so the resumed run uses the same
     * branch.
     */
    private int redexData_PhotographicWeightingCarriedOver;
    private byte[] redexData_compressedData;
    /**
     * Byte offset of the next little-endian 16-bit word to load into the reservoir.
     */
    private int redexData_compressedIndex;
    /**
     * Next write position in the history buffer. It starts at 4, so the three bytes before it can
     * always be read for the hash.
     */
    private int redexData_headPos;
    /**
     * Highest offset at which a 16-bit word is still loaded from compressedData.
     */
    private int redexData_highestPhysicalUshort;
    /**
     * Output of expand and input history for reduce. expand hands it out directly as
     * expanded.data.
     */
    private byte[] redexData_historyBuffer;
    private int redexData_historyBufferPos;
    /**
     * Source position of the current string copy. It is kept between calls so an open string can
     * continue.
     */
    private int redexData_matchPos;
    /**
     * Four-byte sink used by reduce when no output array is given.
     */
    private byte[] redexData_DummyOutputBuffer = new byte[4];
    /**
     * Work nodes for MakeHuffmanCodes, which uses the first 16: nine leaves and seven joins.
     */
    private NODE[] redexData_Nodes = new NODE[20];
    private CODER[] redexData_coders = null;
    private int redexData_DefaultNrOfCoders = 0;
    private boolean redexData_Reducer = false;
    private int redexData_HistoryBufferLength = 0;
    private int redexData_HistoryBufferMask = 0;
    private int[] redexData_hashTable = null;
    private int redexData_HashTableMask = 0;
    private int redexData_HashShift = 0;
    /**
     * Number of valid bits in CompressedBits; a refill adds 16 whenever it falls to 16 or fewer.
     */
    private byte redexData_NrOfCompressedBits = 0;
    /**
     * -1 means no string is pending. 0 means a string has just ended, so the next byte is a
     * literal without a flag bit; in reduce it marks a string left open. A positive value counts
     * bytes still to copy from matchPos.
     */
    private int redexData_StringLength = -1;
    /**
     * Written by expand and at the end of reduce, and read by reduce at its start to continue or
     * close an open string.
     */
    private boolean redexData_InString = false;
    private boolean redexData_FullyInitialized = false;
    /**
     * Nonzero values make expand throw once it has filled in its output fields.
     */
    private byte redexData_ExpanderErrorCode = 0;
    private byte redexData_ThinwireParserErrorCode = 0;
    /**
     * Bytes still to produce in the current expand call. ExpandByte and ExpandBytes subtract their
     * counts before decoding, and expand requires zero at the end.
     */
    private int redexData_NrOfExpanderBytesRemaining = 0;
    /**
     * When true, cache object commands skip their type headers and expand the whole payload
     * through the object coder.
     */
    private boolean redexData_UseLightweightObjectParsing = false;
    /**
     * Level read from CMD_TW2_ACTIVATE_THINWIRE_REDUCER; values above MAX_SUPPORTED_PARSER_LEVEL
     * stop parsing.
     */
    private int redexData_ThinwireParserLevel = 0;

    static {
        StartOfBand[0] = 0;
        for (int band = 0; band <= 8; band++) {
            // Fills bands 1 to 9 so that StartOfBand[9] is 256, one past band 8.
            StartOfBand[band + 1] = (short) (1 << band);
        }
        NrOfExtraBits[0] = 0;
        for (int band = 0; band <= 7; band++) {
            NrOfExtraBits[band + 1] = (byte) band;
        }
        InitialFrequency[0] = 1;
        for (int band = 0; band <= 7; band++) {
            InitialFrequency[band + 1] = (short) (1 << band);
        }
        IndexToBand[0] = 0;
        // Band b+1 gets the 2^b indexes starting at 2^b.
        for (int band = 0; band <= 7; band++) {
            int bandStart = 1 << band;
            for (int k = 0; k < bandStart; k++) {
                IndexToBand[bandStart + k] = (byte) (band + 1);
            }
        }
        // every band cycles through its own indexes when choosing the next victim
        NextVictim[0] = 0;
        for (int band = 0; band <= 7; band++) {
            int bandStart = 1 << band;
            int bandLast = bandStart - 1;
            for (int k = 0; k < bandLast; k++) {
                int index = bandStart + k;
                NextVictim[index] = (byte) (index + 1);
            }
            // Closes each band's cycle: for band start 4, index 7 points back to 4. For band start
            // 1 the loop is empty and index 1 points to itself.
            NextVictim[bandLast + bandStart] = (byte) bandStart;
        }
        StringEncodingNrOfBits[0] = 0;
        for (int group = 0; group <= 6; group++) {
            byte nrOfBits = (byte) (group * 2 + 1);
            int groupStart = 1 << group;
            for (int k = 0; k < groupStart; k++) {
                StringEncodingNrOfBits[groupStart + k] = nrOfBits;
            }
        }
        StringEncodingBitPattern[0] = 0;
        int marker = 1;
        int step = 2;
        for (int group = 0; group <= 6; group++) {
            int groupStart = 1 << group;
            // extra grows by 2^(g+1) per length, so the remainder value sits just above the marker
            // bit at position g.
            for (int k = 0, extra = 0; k < groupStart; k++, extra += step) {
                StringEncodingBitPattern[groupStart + k] = (short) (marker | extra);
            }
            step <<= 1;
            marker <<= 1;
        }
        StringDecodingNrOfBits[0] = 0;
        for (byte nrOfBits = 1; nrOfBits <= 7; nrOfBits++) {
            int stride = 1 << nrOfBits;
            // Every index whose lowest set bit is at nrOfBits-1 gets nrOfBits; for nrOfBits 3
            // these are 4, 12, 20 and so on.
            for (int k = stride >>> 1; k < 128; k += stride) {
                StringDecodingNrOfBits[k] = nrOfBits;
            }
        }
        StringDecodingBaseIndex[0] = 0;
        for (int base = 1; base <= 64; base <<= 1) {
            int stride = base << 1;
            // Every index whose lowest set bit has the value base gets that base.
            for (int k = base; k < 128; k += stride) {
                StringDecodingBaseIndex[k] = (byte) base;
            }
        }
        StringDecodingNrOfExtraBits[0] = 0;
        for (int nrOfBits = 1; nrOfBits < 8; nrOfBits++) {
            byte extraBits = (byte) (nrOfBits - 1);
            int stride = 1 << nrOfBits;
            for (int k = stride >>> 1; k < 128; k += stride) {
                StringDecodingNrOfExtraBits[k] = extraBits;
            }
        }
        for (int k = 0; k < StringDecodingNrOfExtraBits.length; k++) {
            byte extraBits = StringDecodingNrOfExtraBits[k];
            // Turns each extra-bit count into a mask; a count of 0 gives mask 0.
            StringDecodingExtraBitsMask[k] = (byte) (extraBits > 0 ? (1 << extraBits) - 1 : 0);
        }
    }

    /**
     * Sizes the history, hash table and coder array. The coder tables stay unbuilt until configure
     * calls InitCoder.
     */
    V3Coder(byte log2HistoryBufferLength, int buddies, boolean reducing) {
        initReducerExpander(log2HistoryBufferLength, buddies, reducing);
    }

    /**
     * This forwarder and the other Continue and Start methods only call their Do counterparts.
     * JPEG and sub-8 bpp bitmaps, glyphs, palettes, strips and segments all share
     * DoContinueGeneralObject, which expands the payload without looking inside it.
     */
    private void ContinueBitmap16BPP() {
        DoContinueBitmap16BPP();
    }

    private void ContinueBitmap24BPP() {
        DoContinueBitmap24BPP();
    }

    private void ContinueBitmap8BPP() {
        DoContinueBitmap8BPP();
    }

    private void ContinueBitmapJPEG() {
        DoContinueGeneralObject();
    }

    private void ContinueBitmapLessThan8BPP() {
        DoContinueGeneralObject();
    }

    private void ContinueComplexClipRegion() {
        DoContinueComplexClipRegion();
    }

    private void ContinueCurrentCommand() {
        DoContinueCurrentCommand();
    }

    private void ContinueGeneralObject() {
        DoContinueGeneralObject();
    }

    private void ContinueGlyph() {
        DoContinueGeneralObject();
    }

    private void ContinueIndexPalette() {
        DoContinueGeneralObject();
    }

    private void ContinueRgbPalette() {
        DoContinueGeneralObject();
    }

    private void ContinueSegment() {
        DoContinueGeneralObject();
    }

    private void ContinueStrip() {
        DoContinueGeneralObject();
    }

    private void ContinueTextout() {
        DoContinueTextout();
    }

    /**
     * Reads NrOfColorBytes bytes, the first through coder 14, then 15, then 16. The values are
     * discarded; only the coder state changes.
     */
    private void DecodeColor() {
        for (int i = 0; i < this.redexData_NrOfColorBytes; i++) {
            ExpandByte(ColorTypes[i]);
        }
    }

    /**
     * A handle is two bytes: the low byte through coder 19 (T_HANDLE_LOW) and the high byte
     * through coder 9 (T_HANDLE_HIGH).
     */
    private void DecodeHandle() {
        ExpandByte((byte) 19);
        ExpandByte((byte) 9);
    }

    private void DecodeIntXy() {
        // The top two bits of the first byte give the total size through NrOfXyBytes. For example,
        // 0x80 gives index 2, which means 4 bytes, so 3 more are read through coder 11.
        int NrOfBytes = (ExpandByte((byte) 10) & 255) >>> 6;
        int i = NrOfXyBytes[NrOfBytes] - 1;
        if (i > 0) {
            ExpandBytes((byte) 11, i);
        }
    }

    /**
     * Base-128 little-endian number: each byte supplies seven bits and bit 7 asks for another
     * byte. For example, 0x85 then 0x01 gives 5 | 1 << 7 = 133.
     */
    private int DecodeUint(byte t_bucket_0) {
        byte nextByte = ExpandByte(t_bucket_0);
        int nextByte2 = nextByte & 255;
        int nextByte3 = nextByte & 127;
        int shiftBy = 0;
        while ((nextByte2 & 128) != 0) {
            shiftBy += 7;
            // Bytes after the first always go through coder 18 (T_SMALL_NUMBER).
            byte nextByte4 = ExpandByte((byte) 18);
            nextByte2 = nextByte4 & 255;
            nextByte3 |= (nextByte4 & Byte.MAX_VALUE) << shiftBy;
            // Stops after the fifth byte whatever its top bit, so at most 35 bits are gathered.
            if (shiftBy == 28) {
                break;
            }
        }
        return nextByte3;
    }

    /**
     * Two bytes, low byte first, each through its own coder. For example, 0x34 then 0x12 gives
     * 0x1234.
     */
    private int DecodeUint16(byte t_bucket_1, byte t_bucket_2) {
        int low = ExpandByte(t_bucket_1) & 255;
        return ((ExpandByte(t_bucket_2) & 255) << 8) | low;
    }

    private void DecodeUintXy() {
        // Same layout as DecodeIntXy, but through coders 12 and 13.
        int NrOfBytes = (ExpandByte((byte) 12) & 255) >>> 6;
        int i = NrOfXyBytes[NrOfBytes] - 1;
        if (i > 0) {
            ExpandBytes((byte) 13, i);
        }
    }

    /**
     * Decodes the 16 bpp payload that falls in this packet. With codec 0, pixels are raw pairs.
     * Otherwise encoding bytes introduce runs of byte-coded pixels, and a run cut off by the
     * packet end is resumed through CurrentState 3.
     */
    private void DoContinueBitmap16BPP() {
        MutableHexInt branch = new MutableHexInt(0);
        int photographicWeighting = this.redexData_CurrentPhotographicWeighting;
        // Only bytes belonging to this packet are taken, and CurrentLength keeps the rest for the
        // next call. Reaching zero clears CurrentCommand, so the next command byte is read afresh.
        int nrOfBytesToBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= nrOfBytesToBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        if (nrOfBytesToBeExpanded > 0) {
            if (this.redexData_CurrentCodecID == 0) {
                // Raw pixels are two bytes each, through coders 3 and 15.
                while (nrOfBytesToBeExpanded >= 2) {
                    ExpandByte((byte) 3);
                    ExpandByte((byte) 15);
                    nrOfBytesToBeExpanded -= 2;
                }
            } else {
                int nrOfPhotographicPixels = 0;
                boolean branchToUnpacker = false;
                int currentWeighting = photographicWeighting;
                if (this.redexData_CurrentState == 3) {
                    // a resumed run keeps the direction it was started with
                    photographicWeighting = this.redexData_PhotographicWeightingCarriedOver;
                    nrOfPhotographicPixels = this.redexData_CurrentSubLength;
                    // The first pass skips reading an encoding byte and goes straight to the saved
                    // run.
                    branchToUnpacker = true;
                }
                while (true) {
                    if (!branchToUnpacker) {
                        byte nextByte = ExpandByte((byte) 2);
                        nrOfBytesToBeExpanded--;
                        // The high byte of the table entry is the number of pixels sent as bytes.
                        // The low byte is a second count that is only read past.
                        int theDecode = LengthDecodeTable[nextByte & 63];
                        int nrPhotographicPixels = theDecode & 255;
                        nrOfPhotographicPixels = theDecode >>> 8;
                        // A 255 in either count means the real value follows as a big number. Both
                        // counts share the holder, so the byte budget drops by 1, 3 or 7 for each
                        // big number read.
                        if ((nrPhotographicPixels | nrOfPhotographicPixels) == 255) {
                            branch.setValue(nrOfBytesToBeExpanded);
                            if (nrOfPhotographicPixels == 255) {
                                nrOfPhotographicPixels = DoObjDecodeBigNumber(branch);
                            }
                            if (nrPhotographicPixels == 255) {
                                DoObjDecodeBigNumber(branch);
                            }
                            nrOfBytesToBeExpanded = branch.getValue();
                        }
                        this.redexData_EncodingNr++;
                        // With bit 6 clear, the encoding carries no pixel bytes, whatever the
                        // table gave.
                        if ((nextByte & 64) == 0) {
                            nrOfPhotographicPixels = 0;
                        }
                    } else {
                        branchToUnpacker = false;
                    }
                    if (nrOfPhotographicPixels > 0) {
                        // The sign picks the branch. In 16 bpp both branches read the same layout
                        // (top bit clear: one byte; set: a second byte through coder 15). The
                        // positive branch adds one for a one-byte pixel and subtracts one for a
                        // two-byte pixel, and the negative branch does the reverse.
                        if (photographicWeighting > 0) {
                            photographicWeighting = currentWeighting;
                            while (nrOfPhotographicPixels > 0 && nrOfBytesToBeExpanded > 0) {
                                byte nextByte2 = ExpandByte((byte) 3);
                                nrOfPhotographicPixels--;
                                if ((nextByte2 & Byte.MIN_VALUE) == 0) {
                                    photographicWeighting++;
                                    nrOfBytesToBeExpanded--;
                                } else {
                                    ExpandByte((byte) 15);
                                    photographicWeighting--;
                                    nrOfBytesToBeExpanded -= 2;
                                }
                            }
                            // A run cut off by the byte budget saves its sign, the pixels still
                            // owed and state 3, so the next packet finishes the run before reading
                            // an encoding byte.
                            if (nrOfPhotographicPixels > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = 1;
                                this.redexData_CurrentSubLength = nrOfPhotographicPixels;
                                this.redexData_CurrentState = (byte) 3;
                                break;
                            }
                        } else {
                            photographicWeighting = currentWeighting;
                            while (nrOfPhotographicPixels > 0 && nrOfBytesToBeExpanded > 0) {
                                byte nextByte3 = ExpandByte((byte) 3);
                                nrOfPhotographicPixels--;
                                if ((nextByte3 & Byte.MIN_VALUE) == 0) {
                                    photographicWeighting--;
                                    nrOfBytesToBeExpanded--;
                                } else {
                                    ExpandByte((byte) 15);
                                    photographicWeighting++;
                                    nrOfBytesToBeExpanded -= 2;
                                }
                            }
                            if (nrOfPhotographicPixels > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = -1;
                                this.redexData_CurrentSubLength = nrOfPhotographicPixels;
                                this.redexData_CurrentState = (byte) 3;
                                break;
                            }
                        }
                        currentWeighting = photographicWeighting;
                    }
                    // Budget used up between runs; state 2 makes the next packet begin with an
                    // encoding byte.
                    if (nrOfBytesToBeExpanded <= 0) {
                        this.redexData_CurrentState = (byte) 2;
                        photographicWeighting = currentWeighting;
                        break;
                    }
                    photographicWeighting = currentWeighting;
                }
            }
        }
        this.redexData_CurrentPhotographicWeighting = photographicWeighting;
        // Any bytes left unread or overdrawn set the error code, which expand turns into an
        // exception.
        if (nrOfBytesToBeExpanded != 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 12;
        }
    }

    private void DoContinueBitmap24BPP() {
        MutableHexInt branch = new MutableHexInt(0);
        int photographicWeighting = this.redexData_CurrentPhotographicWeighting;
        int nrOfBytesToBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= nrOfBytesToBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        if (nrOfBytesToBeExpanded > 0) {
            if (this.redexData_CurrentCodecID == 0) {
                // Raw pixels are three bytes each, through coders 3, 15 and 16.
                while (nrOfBytesToBeExpanded >= 3) {
                    ExpandByte((byte) 3);
                    ExpandByte((byte) 15);
                    ExpandByte((byte) 16);
                    nrOfBytesToBeExpanded -= 3;
                }
            } else {
                int nrOfPhotographicPixels = 0;
                boolean branchToUnpacker = false;
                int currentWeighting = photographicWeighting;
                if (this.redexData_CurrentState == 3) {
                    // a resumed run keeps the direction it was started with
                    photographicWeighting = this.redexData_PhotographicWeightingCarriedOver;
                    nrOfPhotographicPixels = this.redexData_CurrentSubLength;
                    branchToUnpacker = true;
                }
                while (true) {
                    if (!branchToUnpacker) {
                        byte nextByte = ExpandByte((byte) 2);
                        nrOfBytesToBeExpanded--;
                        int theDecode = LengthDecodeTable[nextByte & 63];
                        int nrPhotographicPixels = theDecode & 255;
                        nrOfPhotographicPixels = theDecode >>> 8;
                        if ((nrPhotographicPixels | nrOfPhotographicPixels) == 255) {
                            branch.setValue(nrOfBytesToBeExpanded);
                            if (nrOfPhotographicPixels == 255) {
                                nrOfPhotographicPixels = DoObjDecodeBigNumber(branch);
                            }
                            if (nrPhotographicPixels == 255) {
                                DoObjDecodeBigNumber(branch);
                            }
                            nrOfBytesToBeExpanded = branch.getValue();
                        }
                        this.redexData_EncodingNr++;
                        if ((nextByte & 64) == 0) {
                            nrOfPhotographicPixels = 0;
                        }
                    } else {
                        branchToUnpacker = false;
                    }
                    if (nrOfPhotographicPixels > 0) {
                        // Positive branch, keyed on the first byte's top bits. 0x: one more byte,
                        // 2 in all. 10: the pixel is this byte alone. 110: two more bytes. 111:
                        // three more bytes (coders 14, 15, 16). For example, 0xC5 starts 110, so
                        // it reads two more bytes, uses 3 and lowers the weighting by one.
                        if (photographicWeighting > 0) {
                            photographicWeighting = currentWeighting;
                            while (nrOfPhotographicPixels > 0 && nrOfBytesToBeExpanded > 0) {
                                byte nextByte2 = ExpandByte((byte) 3);
                                nrOfPhotographicPixels--;
                                if ((nextByte2 & Byte.MIN_VALUE) == 0) {
                                    ExpandByte((byte) 15);
                                    photographicWeighting++;
                                    nrOfBytesToBeExpanded -= 2;
                                } else if ((nextByte2 & 64) == 0) {
                                    photographicWeighting += 2;
                                    nrOfBytesToBeExpanded--;
                                } else if ((nextByte2 & 32) == 0) {
                                    ExpandByte((byte) 15);
                                    ExpandByte((byte) 16);
                                    photographicWeighting--;
                                    nrOfBytesToBeExpanded -= 3;
                                } else {
                                    ExpandByte((byte) 14);
                                    ExpandByte((byte) 15);
                                    ExpandByte((byte) 16);
                                    photographicWeighting -= 2;
                                    nrOfBytesToBeExpanded -= 4;
                                }
                            }
                            if (nrOfPhotographicPixels > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = 1;
                                this.redexData_CurrentSubLength = nrOfPhotographicPixels;
                                this.redexData_CurrentState = (byte) 3;
                                break;
                            }
                        } else {
                            // Negative branch: a clear top bit means a one-byte pixel, and a set
                            // top bit means three more bytes through coders 14, 15 and 16, for
                            // four in all.
                            photographicWeighting = currentWeighting;
                            while (nrOfPhotographicPixels > 0 && nrOfBytesToBeExpanded > 0) {
                                byte nextByte3 = ExpandByte((byte) 3);
                                nrOfPhotographicPixels--;
                                if ((nextByte3 & Byte.MIN_VALUE) == 0) {
                                    photographicWeighting--;
                                    nrOfBytesToBeExpanded--;
                                } else {
                                    ExpandByte((byte) 14);
                                    ExpandByte((byte) 15);
                                    ExpandByte((byte) 16);
                                    photographicWeighting++;
                                    nrOfBytesToBeExpanded -= 4;
                                }
                            }
                            if (nrOfPhotographicPixels > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = -1;
                                this.redexData_CurrentSubLength = nrOfPhotographicPixels;
                                this.redexData_CurrentState = (byte) 3;
                                break;
                            }
                        }
                        currentWeighting = photographicWeighting;
                    }
                    if (nrOfBytesToBeExpanded <= 0) {
                        this.redexData_CurrentState = (byte) 2;
                        photographicWeighting = currentWeighting;
                        break;
                    }
                    photographicWeighting = currentWeighting;
                }
            }
        }
        this.redexData_CurrentPhotographicWeighting = photographicWeighting;
        if (nrOfBytesToBeExpanded != 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 13;
        }
    }

    /**
     * Decodes 8 bpp payload. With codec 0, every byte is a pixel. Otherwise encoding bytes
     * introduce runs of one-byte pixels, and a run longer than the packet's share is saved in
     * CurrentSubLength.
     */
    private void DoContinueBitmap8BPP() {
        int nrPhotographicPixels;
        boolean branchToUnpacker;
        int bytesLeftOver = 0;
        MutableHexInt branch = new MutableHexInt(0);
        int nrOfBytesToBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= nrOfBytesToBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        // A zero share means nothing to do. A negative share means earlier header fields overdrew
        // CurrentLength and sets the error code.
        if (nrOfBytesToBeExpanded <= 0) {
            if (nrOfBytesToBeExpanded != 0) {
                this.redexData_ThinwireParserErrorCode = (byte) 11;
                return;
            }
            return;
        }
        if (this.redexData_CurrentCodecID == 0) {
            // Codec 0: every payload byte is a pixel through coder 3.
            ExpandBytes((byte) 3, nrOfBytesToBeExpanded);
            return;
        }
        if (this.redexData_CurrentState == 3) {
            nrPhotographicPixels = this.redexData_CurrentSubLength;
            branchToUnpacker = true;
        } else {
            nrPhotographicPixels = 0;
            branchToUnpacker = false;
        }
        while (true) {
            if (!branchToUnpacker) {
                byte nextByte = ExpandByte((byte) 2);
                nrOfBytesToBeExpanded--;
                int theDecode = LengthDecodeTable[nextByte & 63];
                int nrPhotographicPixels2 = theDecode & 255;
                nrPhotographicPixels = theDecode >>> 8;
                if ((nrPhotographicPixels2 | nrPhotographicPixels) == 255) {
                    branch.setValue(nrOfBytesToBeExpanded);
                    if (nrPhotographicPixels == 255) {
                        nrPhotographicPixels = DoObjDecodeBigNumber(branch);
                    }
                    if (nrPhotographicPixels2 == 255) {
                        DoObjDecodeBigNumber(branch);
                    }
                    nrOfBytesToBeExpanded = branch.getValue();
                }
                this.redexData_EncodingNr++;
                if ((nextByte & 64) == 0) {
                    nrPhotographicPixels = 0;
                }
            } else {
                branchToUnpacker = false;
            }
            if (nrPhotographicPixels > 0) {
                // The run reaches the budget: take what fits and save the rest. For example, a run
                // of 10 with 4 bytes left expands 4 and stores 6 with state 3.
                if (nrPhotographicPixels >= nrOfBytesToBeExpanded) {
                    if (nrOfBytesToBeExpanded > 0) {
                        ExpandBytes((byte) 3, nrOfBytesToBeExpanded);
                        nrPhotographicPixels -= nrOfBytesToBeExpanded;
                    } else {
                        bytesLeftOver = nrOfBytesToBeExpanded;
                    }
                    if (nrPhotographicPixels > 0) {
                        this.redexData_CurrentSubLength = nrPhotographicPixels;
                        this.redexData_CurrentState = (byte) 3;
                        break;
                    }
                    this.redexData_CurrentState = (byte) 2;
                    break;
                }
                // The whole run fits, since each pixel is one byte.
                ExpandBytes((byte) 3, nrPhotographicPixels);
                nrOfBytesToBeExpanded -= nrPhotographicPixels;
            }
            if (nrOfBytesToBeExpanded <= 0) {
                this.redexData_CurrentState = (byte) 2;
                bytesLeftOver = nrOfBytesToBeExpanded;
                break;
            }
        }
        if (bytesLeftOver != 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 11;
        }
    }

    /**
     * Each clip rectangle is a signed XY whose first byte goes through coder 4
     * (T_START_CLIP_RECTANGLE), followed by an unsigned XY. Each one subtracts its byte count from
     * this packet's share.
     */
    private void DoContinueComplexClipRegion() {
        int nrOfBytesToBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= nrOfBytesToBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        while (nrOfBytesToBeExpanded > 0) {
            int nrOfBytesToBeExpanded2 = DoObjDecodeIntXy((byte) 4, nrOfBytesToBeExpanded);
            nrOfBytesToBeExpanded = DoObjDecodeUintXy(nrOfBytesToBeExpanded2);
        }
        if (nrOfBytesToBeExpanded != 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 14;
        }
    }

    /**
     * Sends a resumed or newly started object to its payload decoder by command, then object type,
     * then bitmap type, and for 24 bpp by codec. Lightweight parsing bypasses the type checks.
     */
    private void DoContinueCurrentCommand() {
        int tempCurrentCommand = this.redexData_CurrentCommand;
        switch (tempCurrentCommand) {
            case 164:
                ContinueTextout();
                return;
            case 166:
            case 167:
            case 168:
            case 169:
                if (this.redexData_UseLightweightObjectParsing) {
                    ContinueGeneralObject();
                    return;
                }
                switch (this.redexData_CurrentObjectType) {
                    case 1:
                        switch (this.redexData_CurrentBitmapType) {
                            // Types 1 and 2 (below 8 bpp) have no pixel layout here and are
                            // expanded as plain object bytes.
                            case 1:
                                ContinueBitmapLessThan8BPP();
                                return;
                            case 2:
                                ContinueBitmapLessThan8BPP();
                                return;
                            case 3:
                                ContinueBitmap8BPP();
                                return;
                            case 4:
                                ContinueBitmap16BPP();
                                return;
                            case 5:
                                if (this.redexData_CurrentCodecID == 3) {
                                    ContinueBitmapJPEG();
                                    return;
                                } else {
                                    ContinueBitmap24BPP();
                                    return;
                                }
                            default:
                                return;
                        }
                    case 2:
                        ContinueGlyph();
                        return;
                    case 3:
                        ContinueRgbPalette();
                        return;
                    case 4:
                        ContinueIndexPalette();
                        return;
                    case 5:
                        ContinueComplexClipRegion();
                        return;
                    case 6:
                        ContinueStrip();
                        return;
                    case 7:
                        ContinueSegment();
                        return;
                    default:
                        return;
                }
            // These commands carry payloads with no inner layout, so the general object path
            // expands them.
            case 170:
            case 173:
            case 193:
            case 196:
                ContinueGeneralObject();
                return;
            default:
                return;
        }
    }

    /**
     * Expands this packet's share of an object payload through coder 5 without looking at it. A
     * negative share sets the error code.
     */
    private void DoContinueGeneralObject() {
        int toBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= toBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        if (toBeExpanded > 0) {
            ExpandBytes((byte) 5, toBeExpanded);
        } else if (toBeExpanded < 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 16;
        }
    }

    /**
     * Each glyph costs two payload bytes, a low byte through coder 1 and a high byte through coder
     * 9. CurrentLength is twice the glyph count, so an odd share is reported as an error.
     */
    private void DoContinueTextout() {
        int toBeExpanded = Math.min(this.redexData_CurrentLength, this.redexData_NrOfExpanderBytesRemaining);
        this.redexData_CurrentLength -= toBeExpanded;
        if (this.redexData_CurrentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        while (toBeExpanded >= 2) {
            ExpandByte((byte) 1);
            ExpandByte((byte) 9);
            toBeExpanded -= 2;
        }
        if (toBeExpanded != 0) {
            this.redexData_ThinwireParserErrorCode = (byte) 15;
        }
    }

    /**
     * Reads one byte through coder 8. If it is 255, two more bytes (little-endian, coder 16) give
     * the value. If those are 0xFFFF too, four more bytes give it. For example, 0xFF, 0x10, 0x00
     * gives 16 and takes 3 off the holder's budget.
     */
    private int DoObjDecodeBigNumber(MutableHexInt bytes) {
        int assignment = bytes.getValue();
        int decoded = ExpandByte((byte) 8) & 255;
        int nrOfBytesToDecrement = assignment - 1;
        if (decoded == 255) {
            decoded = ExpandByte((byte) 16) & 255;
            decoded |= (ExpandByte((byte) 16) & 255) << 8;
            nrOfBytesToDecrement = assignment - 3;
            if (decoded == 65535) {
                decoded = (ExpandByte((byte) 16) & 255) | ((ExpandByte((byte) 16) & 255) << 8) | ((ExpandByte((byte) 16) & 255) << 16) | ((ExpandByte((byte) 16) & 255) << 24);
                nrOfBytesToDecrement = assignment - 7;
            }
        }
        bytes.setValue(nrOfBytesToDecrement);
        return decoded;
    }

    /**
     * Like DecodeIntXy, but it also returns the byte budget minus the XY's byte count.
     */
    private int DoObjDecodeIntXy(byte t_obj, int nrOfBytesToBeExpanded) {
        int NrOfBytes = (ExpandByte(t_obj) & 255) >>> 6;
        int nrOfBytesToBeExpanded2 = NrOfXyBytes[NrOfBytes];
        int i = nrOfBytesToBeExpanded2 - 1;
        if (i > 0) {
            ExpandBytes((byte) 11, i);
        }
        return nrOfBytesToBeExpanded - nrOfBytesToBeExpanded2;
    }

    /**
     * Skips a base-128 number and returns the budget minus the bytes it took; the value itself is
     * discarded.
     */
    private int DoObjDecodeUint(byte t_obj, int nrOfBytesToBeExpanded) {
        int nextByte = ExpandByte(t_obj) & 255;
        int nrOfBytesToBeExpanded2 = nrOfBytesToBeExpanded - 1;
        int shiftBy = 0;
        while ((nextByte & 128) != 0) {
            shiftBy += 7;
            nextByte = ExpandByte((byte) 18) & 255;
            nrOfBytesToBeExpanded2--;
            if (shiftBy == 28) {
                break;
            }
        }
        return nrOfBytesToBeExpanded2;
    }

    /**
     * Like DecodeUintXy, but it also returns the byte budget minus the XY's byte count.
     */
    private int DoObjDecodeUintXy(int nrOfBytesToBeExpanded) {
        int NrOfBytes = (ExpandByte((byte) 12) & 255) >>> 6;
        int nrOfBytesToBeExpanded2 = NrOfXyBytes[NrOfBytes];
        int i = nrOfBytesToBeExpanded2 - 1;
        if (i > 0) {
            ExpandBytes((byte) 13, i);
        }
        return nrOfBytesToBeExpanded - nrOfBytesToBeExpanded2;
    }

    private void DoStartBitmap16BPP() {
        // The bitmap header is an unsigned XY whose bytes come off the payload count; the first
        // payload byte is then an encoding byte.
        this.redexData_CurrentLength = DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = (byte) 2;
        this.redexData_CurrentPhotographicWeighting = -10;
    }

    private void DoStartBitmap24BPP() {
        this.redexData_CurrentLength = DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = (byte) 2;
        this.redexData_CurrentPhotographicWeighting = -10;
    }

    private void DoStartBitmap8BPP() {
        // Same header as 16 bpp, but 8 bpp keeps no weighting.
        this.redexData_CurrentLength = DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = (byte) 2;
    }

    private void DoStartComplexClipRegion() {
        // The header is an unsigned XY and a base-128 number read through coder 16; both come off
        // the payload count.
        this.redexData_CurrentLength = DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentLength = DoObjDecodeUint((byte) 16, this.redexData_CurrentLength);
    }

    private byte ExpandByte(byte symbol) {
        // Counted before decoding, so the tally is right whichever path produces the byte.
        this.redexData_NrOfExpanderBytesRemaining--;
        int stringLength = this.redexData_StringLength;
        // Inside a string: copy the next match byte to the head; no bits are read.
        if (stringLength > 0) {
            this.redexData_StringLength = stringLength - 1;
            byte[] bArr = this.redexData_historyBuffer;
            byte matchSymbol = bArr[this.redexData_matchPos++];
            bArr[this.redexData_headPos++] = matchSymbol;
            return matchSymbol;
        }
        int matchHashIndex = -1;
        int nextWord = 0;
        int matchHash;
        // The string has just ended. The encoder writes the next byte as a plain literal with no
        // flag bit, so the prediction check is skipped and the literal is not stored in the hash
        // table.
        if (stringLength == 0) {
            this.redexData_StringLength = -1;
            matchHash = 0;
        } else {
            byte[] historyBuffer = this.redexData_historyBuffer;
            int headPos = this.redexData_headPos;
            // The context is the three bytes before the head, placed in bits 8 to 31. Because
            // headPos starts at 4, these reads stay in the buffer.
            int currentSubSequence = ((historyBuffer[headPos - 1] & 255) << 24) | ((historyBuffer[headPos - 2] & 255) << 16) | ((historyBuffer[headPos - 3] & 255) << 8);
            // Bucket number: the context folded with a copy shifted by HashShift, masked to the
            // table size.
            matchHashIndex = ((currentSubSequence >>> 8) ^ (currentSubSequence >>> this.redexData_HashShift)) & this.redexData_HashTableMask;
            int matchEntry = this.redexData_hashTable[matchHashIndex];
            int checkMask = this.redexData_CheckMask;
            // The new entry keeps the context bits selected by CheckMask plus the position
            // headPos-4. The predicted symbol is added in the top byte once it is known.
            matchHash = (currentSubSequence & checkMask) | (headPos - 4);
            // The check bits agree, so the encoder spent one flag bit here: 0 for the predicted
            // byte and 1 for a literal.
            if (((matchEntry ^ matchHash) & checkMask) == 0) {
                int compressedBits = this.redexData_CompressedBits;
                if ((compressedBits & 1) == 0) {
                    this.redexData_CompressedBits = compressedBits >>> 1;
                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - 1);
                    // The stored position plus 4 is the head position where the predicted symbol
                    // was written after the same context.
                    this.redexData_matchPos = (this.redexData_HistoryBufferMask & matchEntry) + 4;
                    byte matchSymbol2 = (byte) (matchEntry >>> 24);
                    this.redexData_hashTable[matchHashIndex] = ((matchSymbol2 & 255) << 24) | matchHash;
                    // If the byte at that spot no longer equals the prediction, the prediction
                    // stands alone: it is output as one byte and no length follows.
                    if (historyBuffer[this.redexData_matchPos] != matchSymbol2) {
                        this.redexData_headPos = headPos + 1;
                        historyBuffer[headPos] = matchSymbol2;
                        // Tops up the reservoir with the next little-endian word once 16 or fewer
                        // bits remain. Past highestPhysicalUshort nothing is read, but
                        // compressedIndex still moves by two. The same refill follows each step
                        // below.
                        if (this.redexData_NrOfCompressedBits <= 16) {
                            if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                byte[] compressedData = this.redexData_compressedData;
                                int pos = this.redexData_compressedIndex;
                                nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                            }
                            this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                            this.redexData_compressedIndex += 2;
                            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                        }
                        return matchSymbol2;
                    }
                    // A string follows. Seven zero bits escape to a long length; otherwise the
                    // short code gives 1 to 127.
                    int stringDecodeIndex = this.redexData_CompressedBits & 127;
                    int length;
                    // Each escape carries seven length bits, lowest group first. A third escape
                    // sets expander error 1.
                    if (stringDecodeIndex == 0) {
                        int lengthExtra = 0;
                        int shiftBy = 0;
                        do {
                            int bits = this.redexData_CompressedBits;
                            lengthExtra |= ((bits >>> 7) & 127) << shiftBy;
                            this.redexData_CompressedBits = bits >>> 14;
                            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - 14);
                            shiftBy += 7;
                            if (shiftBy >= 21) {
                                this.redexData_ExpanderErrorCode = (byte) 1;
                                return (byte) 0;
                            }
                            if (this.redexData_NrOfCompressedBits <= 16) {
                                if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                    byte[] compressedData = this.redexData_compressedData;
                                    int pos = this.redexData_compressedIndex;
                                    nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                                }
                                this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                                this.redexData_compressedIndex += 2;
                                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                            }
                            stringDecodeIndex = this.redexData_CompressedBits & 127;
                        } while (stringDecodeIndex == 0);
                        byte bitsToConsume = StringDecodingNrOfBits[stringDecodeIndex];
                        this.redexData_CompressedBits >>>= bitsToConsume;
                        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume);
                        // The short code's value sits above the escaped groups. For example, one
                        // escape carrying 5 and then a short code for 3 give 5 | 3 << 7 = 389.
                        length = lengthExtra | (StringDecodingBaseIndex[stringDecodeIndex] | (StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits)) << shiftBy;
                        byte bitsToConsume2 = StringDecodingNrOfExtraBits[stringDecodeIndex];
                        this.redexData_CompressedBits >>>= bitsToConsume2;
                        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume2);
                        if (this.redexData_NrOfCompressedBits <= 16) {
                            if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                byte[] compressedData = this.redexData_compressedData;
                                int pos = this.redexData_compressedIndex;
                                nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                            }
                            this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                            this.redexData_compressedIndex += 2;
                            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                        }
                        // Lengths above MaxVirtualWriteLength stop the expander with error 2.
                        if (length > this.redexData_MaxVirtualWriteLength) {
                            this.redexData_ExpanderErrorCode = (byte) 2;
                            return (byte) 0;
                        }
                    } else {
                        byte bitsToConsume3 = StringDecodingNrOfBits[stringDecodeIndex];
                        this.redexData_CompressedBits >>>= bitsToConsume3;
                        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume3);
                        length = StringDecodingBaseIndex[stringDecodeIndex] | (StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits);
                        byte bitsToConsume4 = StringDecodingNrOfExtraBits[stringDecodeIndex];
                        this.redexData_CompressedBits >>>= bitsToConsume4;
                        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume4);
                        if (this.redexData_NrOfCompressedBits <= 16) {
                            if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                byte[] compressedData = this.redexData_compressedData;
                                int pos = this.redexData_compressedIndex;
                                nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                            }
                            this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                            this.redexData_compressedIndex += 2;
                            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                        }
                    }
                    // The first string byte is copied now, so length-1 stay in StringLength for
                    // later calls.
                    this.redexData_StringLength = length - 1;
                    byte[] bArr8 = this.redexData_historyBuffer;
                    byte matchSymbol3 = bArr8[this.redexData_matchPos++];
                    bArr8[this.redexData_headPos++] = matchSymbol3;
                    return matchSymbol3;
                }
                // Flag 1: drop it and decode a literal below. matchHashIndex is still set, so that
                // literal becomes this context's new prediction.
                this.redexData_CompressedBits = compressedBits >>> 1;
                this.redexData_NrOfCompressedBits--;
            }
        }
        // Literal path. The field type picks the coder, and the low eight bits index lookupTable,
        // whose low nibble is the band and high nibble the code length.
        CODER tempCoder = this.redexData_coders[symbol];
        byte lookupByte = tempCoder.lookupTable[this.redexData_CompressedBits & 255];
        int bandInLookup = lookupByte & 15;
        int bitsToConsume5 = (lookupByte & 255) >> 4;
        this.redexData_CompressedBits >>>= bitsToConsume5;
        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume5);
        int extraBits = NrOfExtraBits[bandInLookup] & 255;
        // The band's extra bits pick the index inside it. For example, band 3 followed by bits 01
        // gives 4 | 1 = 5.
        int symbolIndex = (StartOfBand[bandInLookup] | (this.redexData_CompressedBits & ((1 << extraBits) - 1))) & 255;
        this.redexData_CompressedBits >>>= extraBits;
        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - extraBits);
        byte tempSymbolMRU = tempCoder.symbols[symbolIndex];
        if (matchHashIndex >= 0) {
            // Records the literal as the prediction for this context.
            this.redexData_hashTable[matchHashIndex] = ((tempSymbolMRU & 255) << 24) | matchHash;
        }
        if (this.redexData_NrOfCompressedBits <= 16) {
            if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                byte[] compressedData = this.redexData_compressedData;
                int pos = this.redexData_compressedIndex;
                nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
            }
            this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
            this.redexData_compressedIndex += 2;
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
            // The rebuild countdown ticks only on a refill after a literal. reduce ticks at the
            // matching point, when its output crosses a 16-bit word, so both sides rebuild after
            // the same literal.
            if (tempCoder.recalcCountdown-- == 0) {
                MakeHuffmanCodes(tempCoder);
            }
        }
        // Band counts feed the next MakeHuffmanCodes. The swap that follows is done identically in
        // reduce, so the two permutations stay equal.
        tempCoder.frequencies[bandInLookup]++;
        // move the decoded symbol to the band's victim slot
        byte[] victims = tempCoder.victims;
        // victims[band] starts at the first index of the band below, so the decoded symbol moves
        // up into a shorter code and the displaced symbol takes its old slot. For example, index 5
        // swaps with 2, and victims[3] then moves on to 3.
        int victim = victims[bandInLookup] & 255;
        victims[bandInLookup] = NextVictim[victim];
        byte[] symbols = tempCoder.symbols;
        int old = symbols[victim] & 255;
        byte[] symbolIndexes = tempCoder.symbolIndex;
        symbolIndexes[old] = (byte) symbolIndex;
        symbolIndexes[tempSymbolMRU & 255] = (byte) victim;
        symbols[victim] = tempSymbolMRU;
        symbols[symbolIndex] = (byte) old;
        // The literal goes into the history after the swap.
        this.redexData_historyBuffer[this.redexData_headPos++] = tempSymbolMRU;
        return tempSymbolMRU;
    }

    /**
     * Bulk form of ExpandByte for nrOfByte bytes from one coder. It uses the same decoding steps,
     * but a string can be copied in one stretch, and any part past nrOfByte is left in
     * StringLength for the next call.
     */
    private void ExpandBytes(byte symbol, int nrOfByte) {
        // The whole count is taken up front; expand checks that the total reaches exactly zero.
        this.redexData_NrOfExpanderBytesRemaining -= nrOfByte;
        int charsLeftFromEncodeTypeFour = this.redexData_StringLength;
        CODER tempCoder;
        int matchHashIndex;
        boolean checkForString;
        int matchHash = 0;
        int nextWord = 0;
        // First finishes a string carried over from an earlier call. If the request goes past it,
        // the byte after the string is a literal with no flag, so checkForString starts false.
        if (charsLeftFromEncodeTypeFour > 0) {
            int charsToCopy = Math.min(charsLeftFromEncodeTypeFour, nrOfByte);
            this.redexData_StringLength -= charsToCopy;
            nrOfByte -= charsToCopy;
            while (charsToCopy-- > 0) {
                byte[] bArr = this.redexData_historyBuffer;
                bArr[this.redexData_headPos++] = bArr[this.redexData_matchPos++];
            }
            if (nrOfByte == 0) {
                return;
            }
            this.redexData_StringLength = -1;
            tempCoder = this.redexData_coders[symbol];
            matchHashIndex = -1;
            checkForString = false;
        } else if (charsLeftFromEncodeTypeFour != 0) {
            tempCoder = this.redexData_coders[symbol];
            matchHashIndex = 0;
            checkForString = true;
        } else {
            this.redexData_StringLength = -1;
            tempCoder = this.redexData_coders[symbol];
            matchHashIndex = -1;
            checkForString = false;
        }
        while (true) {
            // break decodeSymbol skips the literal decode after a single predicted byte; the code
            // after the block then counts that byte.
            decodeSymbol:
            {
                if (checkForString) {
                    byte[] historyBuffer = this.redexData_historyBuffer;
                    int headPos = this.redexData_headPos;
                    int currentSubSequence = ((historyBuffer[headPos - 1] & 255) << 24) | ((historyBuffer[headPos - 2] & 255) << 16) | ((historyBuffer[headPos - 3] & 255) << 8);
                    matchHashIndex = ((currentSubSequence >>> 8) ^ (currentSubSequence >>> this.redexData_HashShift)) & this.redexData_HashTableMask;
                    int matchEntry = this.redexData_hashTable[matchHashIndex];
                    int checkMask = this.redexData_CheckMask;
                    matchHash = (currentSubSequence & checkMask) | (headPos - 4);
                    if ((checkMask & (matchEntry ^ matchHash)) == 0) {
                        int xorResult = this.redexData_CompressedBits;
                        if ((xorResult & 1) == 0) {
                            this.redexData_CompressedBits = xorResult >>> 1;
                            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - 1);
                            this.redexData_matchPos = (this.redexData_HistoryBufferMask & matchEntry) + 4;
                            byte matchSymbol = (byte) (matchEntry >>> 24);
                            this.redexData_hashTable[matchHashIndex] = ((matchSymbol & 255) << 24) | matchHash;
                            if (historyBuffer[this.redexData_matchPos] != matchSymbol) {
                                this.redexData_headPos = headPos + 1;
                                historyBuffer[headPos] = matchSymbol;
                                if (this.redexData_NrOfCompressedBits <= 16) {
                                    if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        byte[] compressedData = this.redexData_compressedData;
                                        int pos = this.redexData_compressedIndex;
                                        nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                                    }
                                    this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                                    this.redexData_compressedIndex += 2;
                                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                                }
                                // nrOfByte includes the current byte, so 1 means the prediction
                                // was the last byte wanted.
                                if (nrOfByte != 1) {
                                    break decodeSymbol;
                                }
                                return;
                            }
                            int stringDecodeIndex = this.redexData_CompressedBits & 127;
                            int length;
                            if (stringDecodeIndex == 0) {
                                int lengthExtra = 0;
                                int shiftBy = 0;
                                do {
                                    int bits = this.redexData_CompressedBits;
                                    lengthExtra |= ((bits >>> 7) & 127) << shiftBy;
                                    this.redexData_CompressedBits = bits >>> 14;
                                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - 14);
                                    shiftBy += 7;
                                    if (shiftBy >= 21) {
                                        this.redexData_ExpanderErrorCode = (byte) 1;
                                        return;
                                    }
                                    if (this.redexData_NrOfCompressedBits <= 16) {
                                        if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                            byte[] compressedData = this.redexData_compressedData;
                                            int pos = this.redexData_compressedIndex;
                                            nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                                        }
                                        this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                                        this.redexData_compressedIndex += 2;
                                        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                                    }
                                    stringDecodeIndex = this.redexData_CompressedBits & 127;
                                } while (stringDecodeIndex == 0);
                                byte bitsToConsume3 = StringDecodingNrOfBits[stringDecodeIndex];
                                this.redexData_CompressedBits >>>= bitsToConsume3;
                                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume3);
                                length = lengthExtra | (StringDecodingBaseIndex[stringDecodeIndex] | (StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits)) << shiftBy;
                                byte bitsToConsume4 = StringDecodingNrOfExtraBits[stringDecodeIndex];
                                this.redexData_CompressedBits >>>= bitsToConsume4;
                                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume4);
                                if (this.redexData_NrOfCompressedBits <= 16) {
                                    if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        byte[] compressedData = this.redexData_compressedData;
                                        int pos = this.redexData_compressedIndex;
                                        nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                                    }
                                    this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                                    this.redexData_compressedIndex += 2;
                                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                                }
                                if (length > this.redexData_MaxVirtualWriteLength) {
                                    this.redexData_ExpanderErrorCode = (byte) 2;
                                    return;
                                }
                            } else {
                                byte bitsToConsume = StringDecodingNrOfBits[stringDecodeIndex];
                                this.redexData_CompressedBits >>>= bitsToConsume;
                                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume);
                                length = StringDecodingBaseIndex[stringDecodeIndex] | (StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits);
                                byte bitsToConsume2 = StringDecodingNrOfExtraBits[stringDecodeIndex];
                                this.redexData_CompressedBits >>>= bitsToConsume2;
                                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume2);
                                if (this.redexData_NrOfCompressedBits <= 16) {
                                    if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        byte[] compressedData = this.redexData_compressedData;
                                        int pos = this.redexData_compressedIndex;
                                        nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                                    }
                                    this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                                    this.redexData_compressedIndex += 2;
                                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                                }
                            }
                            // Copies only as much of the string as this request needs. For
                            // example, length 10 with 4 bytes wanted copies 4 and leaves 6 in
                            // StringLength.
                            int charsToCopy = Math.min(length, nrOfByte);
                            int charsLeft = length - charsToCopy;
                            nrOfByte -= charsToCopy;
                            while (charsToCopy-- > 0) {
                                byte[] bArr8 = this.redexData_historyBuffer;
                                bArr8[this.redexData_headPos++] = bArr8[this.redexData_matchPos++];
                            }
                            // An exact fit stores 0, so the next call begins with a literal
                            // without a flag.
                            if (nrOfByte == 0) {
                                this.redexData_StringLength = charsLeft;
                                return;
                            }
                            // Bytes are still wanted, and the byte after a string is a literal
                            // without a flag that is not stored in the hash table.
                            matchHashIndex = -1;
                        } else {
                            this.redexData_CompressedBits = xorResult >>> 1;
                            this.redexData_NrOfCompressedBits--;
                        }
                    }
                }
                byte lookupByte = tempCoder.lookupTable[this.redexData_CompressedBits & 255];
                int bandInLookup = lookupByte & 15;
                int bitsToConsume5 = (lookupByte & 255) >> 4;
                this.redexData_CompressedBits >>>= bitsToConsume5;
                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume5);
                byte extraBits = NrOfExtraBits[bandInLookup];
                int symbolIndex = (StartOfBand[bandInLookup] | (this.redexData_CompressedBits & ((1 << extraBits) - 1))) & 255;
                this.redexData_CompressedBits >>>= extraBits;
                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - extraBits);
                byte tempSymbolMRU = tempCoder.symbols[symbolIndex];
                if (matchHashIndex >= 0) {
                    this.redexData_hashTable[matchHashIndex] = ((tempSymbolMRU & 255) << 24) | matchHash;
                }
                if (this.redexData_NrOfCompressedBits <= 16) {
                    if (this.redexData_compressedIndex <= this.redexData_highestPhysicalUshort) {
                        byte[] compressedData = this.redexData_compressedData;
                        int pos = this.redexData_compressedIndex;
                        nextWord = ((compressedData[pos + 1] & 255) << 8) | (compressedData[pos] & 255);
                    }
                    this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                    this.redexData_compressedIndex += 2;
                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                    if (tempCoder.recalcCountdown-- == 0) {
                        MakeHuffmanCodes(tempCoder);
                    }
                }
                tempCoder.frequencies[bandInLookup]++;
                byte[] victims = tempCoder.victims;
                int victim = victims[bandInLookup] & 255;
                victims[bandInLookup] = NextVictim[victim];
                byte[] symbols = tempCoder.symbols;
                int old = symbols[victim] & 255;
                byte[] symbolIndexes = tempCoder.symbolIndex;
                symbolIndexes[old] = (byte) symbolIndex;
                symbolIndexes[tempSymbolMRU & 255] = (byte) victim;
                symbols[victim] = tempSymbolMRU;
                symbols[symbolIndex] = (byte) old;
                this.redexData_historyBuffer[this.redexData_headPos++] = tempSymbolMRU;
                // After any literal, the next byte gets the prediction check again.
                checkForString = true;
            }
            // nrOfByte counts the byte just produced, so 1 means the request is met.
            if (nrOfByte == 1) {
                return;
            }
            nrOfByte--;
        }
    }

    /**
     * Walks Thinwire commands, expanding each field through the coder for its kind. Values are
     * mostly discarded; only those that shape what follows (flags, counts, lengths, types) are
     * kept.
     */
    private void ExpandThinwireData() {
        // First finishes any object cut off by the previous packet.
        if (this.redexData_CurrentCommand > 0) {
            ContinueCurrentCommand();
        }
        // Runs until the packet's byte count is used up. If a command's fields run past it, the
        // count goes negative, and expand reports that as a termination error.
        while (this.redexData_NrOfExpanderBytesRemaining > 0) {
            int command = ExpandByte((byte) 0) & 255;
            decodeRectangle:
            {
                switch (command) {
                    case CMD_TW2_INIT: {
                        // A logging level of 3 or more adds a block whose length is a two-byte
                        // number. The version byte sets the bytes per color: 5 gives 3, 4 gives 2,
                        // and anything else gives 1.
                        int loggingLevel = ExpandByte((byte) 17) & 255;
                        ExpandBytes((byte) 16, 4);
                        int version = ExpandByte((byte) 17) & 255;
                        DecodeUintXy();
                        DecodeUint((byte) 18);
                        DecodeUint((byte) 18);
                        DecodeUint((byte) 16);
                        DecodeUint((byte) 16);
                        DecodeUint((byte) 16);
                        if (loggingLevel >= 3) {
                            int nrOfBytes = DecodeUint16((byte) 16, (byte) 16);
                            DecodeUint16((byte) 16, (byte) 16);
                            ExpandBytes((byte) 16, nrOfBytes);
                        }
                        if (version == 5) {
                            this.redexData_NrOfColorBytes = (byte) 3;
                        } else if (version == 4) {
                            this.redexData_NrOfColorBytes = (byte) 2;
                        } else {
                            this.redexData_NrOfColorBytes = (byte) 1;
                        }
                        continue;
                    }
                    case CMD_TW2_SET_MOUSE_POINTER: {
                        byte xyFlags = ExpandByte((byte) 17);
                        DecodeUintXy();
                        // With bit 0 of the flags clear, two handles follow, the first only when
                        // bit 0 of a second control byte is set. One handle always follows.
                        if ((xyFlags & 1) == 0) {
                            if ((ExpandByte((byte) 17) & 1) != 0) {
                                DecodeHandle();
                            }
                            DecodeHandle();
                        }
                        DecodeHandle();
                        continue;
                    }
                    // These commands have no operands.
                    case CMD_TW2_HIDE_MOUSE_POINTER:
                    case CMD_TW2_NULL_CLIP_REGION:
                    case CMD_TW2_CHANGE_TEXT_MODE:
                    case CMD_TW2_RESTORE_MOUSE_POINTER:
                        continue;
                    case CMD_TW2_SIMPLE_CLIP_REGION:
                        DecodeIntXy();
                        DecodeUintXy();
                        continue;
                    case CMD_TW2_COMPLEX_CLIP_REGION:
                        DecodeIntXy();
                        DecodeHandle();
                        continue;
                    case CMD_TW2_NEW_SOLID_BRUSH:
                    case CMD_TW2_CHANGE_TEXT_COLOR:
                    case CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR:
                        DecodeColor();
                        continue;
                    case CMD_TW2_NEW_PATTERN_BRUSH: {
                        byte tempByte = ExpandByte((byte) 17);
                        if ((tempByte & 1) != 0) {
                            DecodeHandle();
                        }
                        DecodeHandle();
                        if ((tempByte & 2) != 0) {
                            DecodeUintXy();
                        }
                        continue;
                    }
                    case CMD_TW2_CHANGE_PALETTE:
                        ExpandByte((byte) 16);
                        DecodeHandle();
                        continue;
                    // Solid fills skip to the XY pair decoded after the switch; the NEW_COLOR
                    // forms read a color first.
                    case CMD_TW2_SOLID_FILL:
                    case CMD_TW2_SOLID_FILL_NO_CLIPPING:
                        break decodeRectangle;
                    case CMD_TW2_SOLID_FILL_NEW_COLOR:
                    case CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING:
                        DecodeColor();
                        break decodeRectangle;
                    case CMD_TW2_PARTIAL_BITBLT_TRICK:
                        DecodeIntXy();
                        DecodeUintXy();
                        DecodeHandle();
                        DecodeIntXy();
                        continue;
                    case CMD_TW2_BITBLT_TRICK:
                        DecodeHandle();
                        DecodeIntXy();
                        continue;
                    case CMD_TW2_SCR_TO_SCR_BLT:
                        ExpandByte((byte) 17);
                        DecodeIntXy();
                        DecodeUintXy();
                        DecodeIntXy();
                        continue;
                    case CMD_TW2_BITBLT: {
                        byte tempByte2 = ExpandByte((byte) 17);
                        // A ROP without a source has only a signed and an unsigned XY. A source
                        // ROP adds a flags byte and the source fields that the flags select.
                        if (!IsSourceROP(tempByte2 & 255)) {
                            DecodeIntXy();
                            DecodeUintXy();
                        } else {
                            byte sourceFlags = ExpandByte((byte) 17);
                            if ((sourceFlags & 4) != 0) {
                                DecodeUint16((byte) 16, (byte) 18);
                            } else {
                                if ((sourceFlags & 1) != 0) {
                                    DecodeHandle();
                                }
                                DecodeHandle();
                            }
                            if ((sourceFlags & 2) != 0) {
                                DecodeUintXy();
                                DecodeUintXy();
                            }
                            DecodeIntXy();
                        }
                        continue;
                    }
                    // The glyph count byte is one less than the count; for example, 2 means 3
                    // glyphs and 6 payload bytes. ContinueTextout expands them so they can span
                    // packets.
                    case CMD_TW2_TEXTOUT: {
                        DecodeIntXy();
                        DecodeUintXy();
                        int nrOfGlyphs = (ExpandByte((byte) 18) & 255) + 1;
                        DecodeIntXy();
                        this.redexData_CurrentCommand = 164;
                        this.redexData_CurrentLength = nrOfGlyphs * 2;
                        ContinueTextout();
                        continue;
                    }
                    case CMD_TW2_DRAW_PATH: {
                        byte cFlags = ExpandByte((byte) 17);
                        if ((16 & cFlags) != 0) {
                            DecodeColor();
                        }
                        if ((8 & cFlags) != 0) {
                            ExpandByte((byte) 16);
                        }
                        DecodeIntXy();
                        // Bit 128 set: the path data is inline. Strips are counted groups of
                        // points, where a point byte with low six bits zero is followed by a
                        // base-128 number. Segments are a two-byte count plus one, giving pairs of
                        // signed XY. Bit 128 clear: a handle is read instead.
                        if ((cFlags & 128) != 0) {
                            switch (cFlags & 7) {
                                case 0:
                                    int nrOfColorPoints = (ExpandByte((byte) 16) & 255) + 1;
                                    while (nrOfColorPoints-- > 0) {
                                        ExpandByte((byte) 16);
                                        int nrOfPoints = (ExpandByte((byte) 16) & 255) + 1;
                                        while (nrOfPoints-- > 0) {
                                            if ((ExpandByte((byte) 16) & 63) == 0) {
                                                DecodeUint((byte) 16);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    int nrOfSegmentPoints = DecodeUint16((byte) 16, (byte) 18) + 1;
                                    for (int i = 0; i < nrOfSegmentPoints; i++) {
                                        DecodeIntXy();
                                        DecodeIntXy();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            continue;
                        }
                        DecodeHandle();
                        continue;
                    }
                    case CMD_TW2_CACHE_NEW_OBJECT:
                    case CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE:
                    case CMD_TW2_CACHE_EXTEND_OBJECT:
                    case CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE: {
                        // The number read here is the object's total payload size, and fields read
                        // next are taken from it. For example, a size of 100 for a new bitmap
                        // leaves 98 after the type and info bytes.
                        int arrayLength = DecodeUint((byte) 16);
                        this.redexData_CurrentLength = arrayLength;
                        this.redexData_CurrentCommand = command;
                        if (this.redexData_UseLightweightObjectParsing) {
                            ContinueGeneralObject();
                            continue;
                        }
                        // only new objects carry an object type header
                        if ((((command - CMD_TW2_CACHE_NEW_OBJECT) & 2) ^ 2) != 0) {
                            // For 166 the test gives (0 & 2) ^ 2 = 2, and for 167 it gives (1 & 2)
                            // ^ 2 = 2, both nonzero. For 168 and 169 it gives 0, so extensions go
                            // straight to the payload using the type stored earlier.
                            int objectType = ExpandByte((byte) 17) & 255;
                            this.redexData_CurrentObjectType = (byte) objectType;
                            this.redexData_CurrentSubLength = 0;
                            this.redexData_CurrentLength = arrayLength - 1;
                            if (objectType == 1) {
                                byte bitmapInfo = ExpandByte((byte) 17);
                                arrayLength -= 2;
                                // The info byte holds the codec in its high nibble and the bitmap
                                // type in its low nibble. For example, 0x14 means codec 1 with
                                // type 4.
                                this.redexData_CurrentCodecID = (byte) ((bitmapInfo & 255) >>> 4);
                                this.redexData_CurrentBitmapType = (byte) (bitmapInfo & 15);
                                this.redexData_CurrentLength = arrayLength;
                                byte bitmapType = this.redexData_CurrentBitmapType;
                                // Types 1 and 2, and type 5 with codec 3, have no header. An
                                // unknown type sets error 2 and stops parsing.
                                if (bitmapType != 1 && bitmapType != 2) {
                                    if (bitmapType == 3) {
                                        StartBitmap8BPP();
                                    } else if (bitmapType == 4) {
                                        StartBitmap16BPP();
                                    } else if (bitmapType != 5) {
                                        this.redexData_ThinwireParserErrorCode = (byte) 2;
                                        return;
                                    } else if (this.redexData_CurrentCodecID != 3) {
                                        StartBitmap24BPP();
                                    }
                                }
                            } else {
                                // Only type 5 has a header. Other known types go straight to the
                                // payload, and unknown ones set error 3.
                                switch (objectType) {
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                    case 7:
                                        break;
                                    case 5:
                                        StartComplexClipRegion();
                                        break;
                                    default:
                                        this.redexData_ThinwireParserErrorCode = (byte) 3;
                                        return;
                                }
                            }
                        }
                        // Decodes as much payload as this packet holds; the rest waits in
                        // CurrentLength.
                        ContinueCurrentCommand();
                        continue;
                    }
                    case CMD_TW2_CACHE_WRITE_DISK_OBJECTS: {
                        // Each counted entry is ten payload bytes.
                        int nrOfBytes = (ExpandByte((byte) 18) & 255) * 10;
                        this.redexData_CurrentCommand = 170;
                        this.redexData_CurrentLength = nrOfBytes;
                        ContinueGeneralObject();
                        continue;
                    }
                    case CMD_TW2_CACHE_READ_DISK_OBJECT:
                        DecodeUint((byte) 16);
                        ExpandBytes((byte) 16, 8);
                        continue;
                    case CMD_TW2_CACHE_PURGE_MEMORY_CACHE:
                    case CMD_TW2_HANDLE_DISAMBIGUATION_DATA: {
                        // Rounds a bit count up to bytes; for example, 9 bits give 2 bytes. Both
                        // commands store 173, which DoContinueCurrentCommand handles just as it
                        // handles 193.
                        int nrOfBytes = (DecodeUint((byte) 16) + 7) / 8;
                        this.redexData_CurrentCommand = CMD_TW2_CACHE_PURGE_MEMORY_CACHE;
                        this.redexData_CurrentLength = nrOfBytes;
                        ContinueGeneralObject();
                        continue;
                    }
                    case CMD_TW2_START_STOPWATCH:
                    case CMD_TW2_STOP_STOPWATCH:
                        DecodeUint16((byte) 16, (byte) 18);
                        continue;
                    case CMD_TW2_CACHE_RECOVERY_MARKER:
                        ExpandBytes((byte) 16, 20);
                        continue;
                    case CMD_TW2_SAVE_SCREEN_BITS:
                        ExpandByte((byte) 18);
                        DecodeIntXy();
                        DecodeUintXy();
                        continue;
                    case CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS:
                    case CMD_TW2_FREE_SCREEN_BITS:
                        ExpandByte((byte) 18);
                        continue;
                    case CMD_TW2_CREATE_SURFACE:
                        DecodeUint((byte) 16);
                        DecodeUintXy();
                        continue;
                    case CMD_TW2_DELETE_SURFACE:
                    case CMD_TW2_CHANGE_SURFACE:
                        DecodeUint((byte) 16);
                        continue;
                    case CMD_TW2_BITBLT_SPEEDBROWSE:
                        ExpandBytes((byte) 16, 4);
                        DecodeIntXy();
                        DecodeIntXy();
                        DecodeUintXy();
                        continue;
                    case CMD_TW2_CREATE_SPEEDBROWSE_IMAGE:
                        ExpandBytes((byte) 16, 4);
                        ExpandByte((byte) 17);
                        ExpandBytes((byte) 16, 4);
                        ExpandByte((byte) 17);
                        continue;
                    case CMD_TW2_DELETE_SPEEDBROWSE_IMAGE:
                        ExpandBytes((byte) 16, 4);
                        continue;
                    case CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK:
                        ExpandBytes((byte) 16, 4);
                        ExpandBytes((byte) 16, 4);
                        continue;
                    case CMD_TW2_ACTIVATE_THINWIRE_REDUCER:
                        // Sixteen control bytes, then a parser level. A level above
                        // MAX_SUPPORTED_PARSER_LEVEL stops parsing with error 1.
                        ExpandBytes((byte) 17, 16);
                        this.redexData_ThinwireParserLevel = ExpandByte((byte) 17) & 255;
                        if (this.redexData_ThinwireParserLevel > 4) {
                            this.redexData_ThinwireParserErrorCode = (byte) 1;
                            return;
                        }
                        continue;
                    case CMD_TW2_STRETCHIMAGE_SPEEDBROWSE:
                        ExpandBytes((byte) 16, 4);
                        ExpandByte((byte) 17);
                        DecodeIntXy();
                        DecodeUintXy();
                        DecodeIntXy();
                        DecodeUintXy();
                        DecodeIntXy();
                        DecodeUintXy();
                        continue;
                    case CMD_TW2_END_OF_FRAME:
                        ExpandByte((byte) 17);
                        continue;
                    case CMD_TW2_LVB_CHECK_DATA:
                        // A length byte, then that many bytes plus one.
                        ExpandBytes((byte) 16, ExpandByte((byte) 16) + 1);
                        continue;
                    case CMD_TW2_FRAME_METRICS:
                        ExpandBytes((byte) 16, ExpandByte((byte) 16));
                        continue;
                    case CMD_TW2_GRADIENT_FILL: {
                        // The count is taken directly as the payload byte length.
                        int PrimCount = DecodeUint((byte) 16);
                        this.redexData_CurrentCommand = 196;
                        this.redexData_CurrentLength = PrimCount;
                        ContinueGeneralObject();
                        continue;
                    }
                    default:
                        // An unknown command byte is logged and sets error 4. The return below
                        // ends parsing for this packet.
                        LogFacade.log("V3Coder", "Command not Parsed Hex:" + Integer.toHexString(command));
                        this.redexData_ThinwireParserErrorCode = (byte) 4;
                        break;
                }
                // Reached only from the default case; every other case continues the loop, breaks
                // to the XY decode or returns.
                return;
            }
            // Solid fills end with a signed XY and then an unsigned XY.
            DecodeIntXy();
            DecodeUintXy();
        }
    }

    /**
     * Resets a coder: both permutations become the identity, victims and band weights return to
     * their start values, and a first tree is built with a countdown of 50.
     */
    private void InitCoder(CODER coder) {
        for (int i = 0; i < 256; i++) {
            byte thisi = (byte) i;
            coder.symbolIndex[i] = thisi;
            coder.symbols[i] = thisi;
        }
        for (int i2 = 0; i2 < 9; i2++) {
            if (i2 == 0) {
                coder.victims[i2] = 0;
            } else {
                // Band k's victim starts at the first index of band k-1, so promotions move
                // symbols one band up; bands 0 and 1 both start at index 0.
                coder.victims[i2] = (byte) StartOfBand[i2 - 1];
            }
            coder.frequencies[i2] = InitialFrequency[i2];
        }
        coder.recalcLimit = 50;
        MakeHuffmanCodes(coder);
    }

    /**
     * Reports whether a ROP uses a source. It is false only when both nibbles are marked in
     * SpecialRopCode. For example, 0xCC (nibbles 12 and 12) gives true, and 0xF0 (15 and 0) gives
     * false.
     */
    private static boolean IsSourceROP(int rop) {
        byte[] bArr = SpecialRopCode;
        return (bArr[(rop >>> 4) & 15] & bArr[rop & 15]) == 0;
    }

    /**
     * Reads two bytes as an unsigned little-endian value; for example, 0x34, 0x12 gives 0x1234.
     */
    private int LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(byte[] base, int index) {
        return (base[index] & 255) | ((base[index + 1] & 255) << 8);
    }

    /**
     * Builds a Huffman code over the nine band weights, writes each band's row in bandCodes and,
     * for the expander, fills lookupTable. It then halves the weights and sets the next countdown.
     * Nodes are kept in a singly linked list, lightest first, from smallest through next to
     * biggest.
     */
    private void MakeHuffmanCodes(CODER coder) {
        NODE[] nodeArray = this.redexData_Nodes;
        int[] frequencies = coder.frequencies;
        byte[][] bandCodes = coder.bandCodes;
        byte[] lookupTable = coder.lookupTable;
        boolean reducer = this.redexData_Reducer;
        nodeArray[0].weight = frequencies[0];
        nodeArray[0].next = -1;
        int nodes = 1;
        int smallest = 0;
        int biggest = 0;
        // keep the leaves in a list sorted by weight
        for (int i = 1; i < 9; i++) {
            int frequency = frequencies[i];
            // A weight no larger than the head becomes the new head. One lighter than the tail is
            // inserted before the first node at least as heavy. Anything else is appended as the
            // new tail.
            if (frequency <= nodeArray[smallest].weight) {
                nodeArray[nodes].next = smallest;
                smallest = nodes;
            } else if (frequency < nodeArray[biggest].weight) {
                int nodes2 = nodeArray[smallest].next;
                int node = smallest;
                while (frequency > nodeArray[nodes2].weight) {
                    node = nodes2;
                    nodes2 = nodeArray[nodes2].next;
                }
                nodeArray[node].next = nodes;
                nodeArray[nodes].next = nodes2;
            } else {
                nodeArray[biggest].next = nodes;
                biggest = nodes;
            }
            nodeArray[nodes].weight = frequency;
            nodeArray[nodes].parent = -1;
            nodes++;
        }
        // repeatedly join the two lightest nodes
        for (int i2 = 2; i2 < 9; i2++) {
            // Seven joins bring nine leaves down to two nodes. The new internal nodes take indexes
            // 9 to 15, inside the 20-node array.
            int smallestNext = nodeArray[smallest].next;
            int smallerNext = nodeArray[smallestNext].next;
            // The lighter of the pair takes bit 0 and the other takes bit 1.
            nodeArray[smallest].parent = nodes;
            nodeArray[smallest].bit = 0;
            nodeArray[smallestNext].parent = nodes;
            nodeArray[smallestNext].bit = 1;
            int combinedWeight = nodeArray[smallest].weight + nodeArray[smallestNext].weight;
            smallest = smallerNext;
            if (combinedWeight <= nodeArray[smallest].weight) {
                nodeArray[nodes].next = smallest;
                smallest = nodes;
            } else if (combinedWeight < nodeArray[biggest].weight) {
                int nextPtr = nodeArray[smallest].next;
                int node = smallest;
                while (combinedWeight > nodeArray[nextPtr].weight) {
                    node = nextPtr;
                    nextPtr = nodeArray[nextPtr].next;
                }
                nodeArray[node].next = nodes;
                nodeArray[nodes].next = nextPtr;
            } else {
                nodeArray[biggest].next = nodes;
                biggest = nodes;
            }
            nodeArray[nodes].weight = combinedWeight;
            nodeArray[nodes].parent = -1;
            nodes++;
        }
        // The last two nodes act as the root's children; parent -1 ends the upward walk.
        nodeArray[smallest].parent = -1;
        nodeArray[smallest].bit = 0;
        nodeArray[biggest].parent = -1;
        nodeArray[biggest].bit = 1;
        int band = 0;
        for (int band2 = 0; band2 < 9; band2++) {
            int code = 0;
            int codeLength = 0;
            int node2 = band2;
            // Walks from leaf to root. The leaf's bit ends up highest and the root-side bit
            // lowest, the order an LSB-first reader meets them. For example, bits 1, 0, 1 from the
            // leaf upward give code 5 with length 3.
            while (true) {
                code = (code << 1) | nodeArray[node2].bit;
                node2 = nodeArray[node2].parent;
                codeLength++;
                if (node2 < 0) {
                    break;
                }
            }
            byte extraBitCount = NrOfExtraBits[band2];
            byte[] bandCode = bandCodes[band];
            bandCode[0] = (byte) codeLength;
            bandCode[1] = (byte) code;
            bandCode[2] = extraBitCount;
            byte extraBitMask = (byte) ((1 << extraBitCount) - 1);
            bandCode[3] = extraBitMask;
            // Fills every byte value whose low codeLength bits equal the code, so one eight-bit
            // lookup finds band and length; nine leaves keep every code within eight bits. For
            // example, code 5 of length 3 fills 5, 13, 21 and so on up to 253. The reducer skips
            // this table.
            if (!reducer) {
                int intDecoderLookupSize = 1 << codeLength;
                for (int i3 = code; i3 < 256; i3 += intDecoderLookupSize) {
                    lookupTable[i3] = (byte) ((codeLength << 4) | band2);
                }
            }
            band++;
        }
        // Halving and adding one keeps every weight nonzero and lets new counts outweigh old ones;
        // for example, 9 becomes 5.
        for (int i4 = 0; i4 < 9; i4++) {
            frequencies[i4] = ((frequencies[i4] >>> 1) + 1) & 65535;
        }
        // The countdown schedule runs 50, 75, 112, 168, 252, 378, and then stays at 500 (378 * 3 /
        // 2 would be 567).
        int recalcLimit = coder.recalcLimit;
        coder.recalcCountdown = recalcLimit;
        if (recalcLimit < 500) {
            coder.recalcLimit = (recalcLimit * 3) >>> 1;
            if (coder.recalcLimit > 500) {
                coder.recalcLimit = 500;
            }
        }
    }

    /**
     * Points the bit reader at a new packet and preloads 32 bits. If the encoder left a string
     * open, it reads whether that string ends or continues with a new length. It returns false
     * when a length fails its checks.
     */
    private boolean RestartExpander(byte[] compressedData, int compressedIndex, int nrOfExpanderBytesRemaining, int highestPhysicalUshort) {
        int stringLength;
        this.redexData_compressedData = compressedData;
        this.redexData_compressedIndex = compressedIndex;
        this.redexData_NrOfExpanderBytesRemaining = nrOfExpanderBytesRemaining;
        this.redexData_highestPhysicalUshort = highestPhysicalUshort;
        // Loads the first word without a bound check and the second only when it lies within
        // highestPhysicalUshort.
        int nextWord = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(compressedData, compressedIndex);
        this.redexData_compressedIndex += 2;
        this.redexData_CompressedBits = nextWord;
        if (this.redexData_compressedIndex <= highestPhysicalUshort) {
            nextWord = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex);
        }
        this.redexData_compressedIndex += 2;
        this.redexData_CompressedBits |= nextWord << 16;
        this.redexData_NrOfCompressedBits = (byte) 32;
        // No open string, so the stream starts at the first flag or literal.
        if (this.redexData_StringLength == -1) {
            return true;
        }
        // a pending string either ends here or continues with a new length
        if ((this.redexData_CompressedBits & 1) != 0) {
            // Bit 1: the string stopped at the end of the last packet, and StringLength 0 makes
            // the next byte a literal without a flag.
            this.redexData_CompressedBits >>>= 1;
            this.redexData_NrOfCompressedBits = (byte) (32 - 1);
            this.redexData_StringLength = 0;
            return true;
        }
        // Bit 0: a further length follows, in the same escape and short-code form as in
        // ExpandByte, and becomes the count still to copy from matchPos.
        this.redexData_CompressedBits >>>= 1;
        this.redexData_NrOfCompressedBits = (byte) (32 - 1);
        int stringDecodeIndex = this.redexData_CompressedBits & 127;
        if (stringDecodeIndex == 0) {
            int lengthExtraBits = 0;
            int shiftBy = 0;
            do {
                int i = this.redexData_CompressedBits;
                lengthExtraBits |= ((i >>> 7) & 127) << shiftBy;
                this.redexData_CompressedBits = i >>> 14;
                this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - 14);
                shiftBy += 7;
                if (shiftBy >= 21) {
                    this.redexData_ExpanderErrorCode = (byte) 1;
                    return false;
                }
                if (this.redexData_NrOfCompressedBits <= 16) {
                    if (this.redexData_compressedIndex <= highestPhysicalUshort) {
                        nextWord = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex);
                    }
                    this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
                    this.redexData_compressedIndex += 2;
                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                }
                stringDecodeIndex = this.redexData_CompressedBits & 127;
            } while (stringDecodeIndex == 0);
            byte bitsToConsume = StringDecodingNrOfBits[stringDecodeIndex];
            this.redexData_CompressedBits >>>= bitsToConsume;
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume);
            stringLength = lengthExtraBits | ((StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits) | StringDecodingBaseIndex[stringDecodeIndex]) << shiftBy;
            if (stringLength > this.redexData_MaxVirtualWriteLength) {
                this.redexData_ExpanderErrorCode = (byte) 2;
                return false;
            }
        } else {
            byte bitsToConsume2 = StringDecodingNrOfBits[stringDecodeIndex];
            this.redexData_CompressedBits >>>= bitsToConsume2;
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume2);
            stringLength = (StringDecodingExtraBitsMask[stringDecodeIndex] & this.redexData_CompressedBits) | StringDecodingBaseIndex[stringDecodeIndex];
        }
        byte bitsToConsume3 = StringDecodingNrOfExtraBits[stringDecodeIndex];
        this.redexData_CompressedBits >>>= bitsToConsume3;
        this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - bitsToConsume3);
        if (this.redexData_NrOfCompressedBits <= 16) {
            if (this.redexData_compressedIndex <= highestPhysicalUshort) {
                nextWord = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex);
            }
            this.redexData_CompressedBits |= nextWord << this.redexData_NrOfCompressedBits;
            this.redexData_compressedIndex += 2;
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
        }
        // Stored whole, not minus one, because no byte of this continuation has been copied yet.
        this.redexData_StringLength = stringLength;
        return true;
    }

    /**
     * Writes the low byte first, then the high byte.
     */
    private void STORE_LITTLE_ENDIAN_USHORT_UNALIGNED(short value, byte[] base, int index) {
        base[index] = (byte) value;
        base[index + 1] = (byte) (value >>> 8);
    }

    private void StartBitmap16BPP() {
        DoStartBitmap16BPP();
    }

    private void StartBitmap24BPP() {
        DoStartBitmap24BPP();
    }

    private void StartBitmap8BPP() {
        DoStartBitmap8BPP();
    }

    private void StartComplexClipRegion() {
        DoStartComplexClipRegion();
    }

    /**
     * Sizes everything from log2HistoryBufferLength. For 16: a 65537-byte buffer,
     * HistoryBufferLength 65532, mask 0xFFFF, 8192 hash entries with mask 8191, HashShift 19 and
     * CheckMask 0xFF0000.
     */
    private void initReducerExpander(byte log2HistoryBufferLength, int buddies, boolean reducing) {
        this.redexData_coders = new CODER[buddies];
        this.redexData_historyBuffer = new byte[(1 << log2HistoryBufferLength) + 1];
        // Four bytes are held back, matching headPos starting at 4.
        this.redexData_HistoryBufferLength = (1 << log2HistoryBufferLength) - 4;
        this.redexData_HistoryBufferMask = (1 << log2HistoryBufferLength) - 1;
        this.redexData_hashTable = new int[1 << (log2HistoryBufferLength - 3)];
        // OR with 1 makes the shift odd; for 16 it is (32 - 13) | 1 = 19.
        this.redexData_HashShift = (32 - (log2HistoryBufferLength - 3)) | 1;
        this.redexData_HashTableMask = (1 << (log2HistoryBufferLength - 3)) - 1;
        this.redexData_StringLength = -1;
        this.redexData_headPos = 4;
        this.redexData_CheckMask = this.redexData_HistoryBufferMask ^ 16777215;
        this.redexData_Reducer = reducing;
        this.redexData_DefaultNrOfCoders = buddies;
        this.redexData_UseLightweightObjectParsing = false;
        int i = 0;
        while (true) {
            NODE[] nodeArr = this.redexData_Nodes;
            if (i < nodeArr.length) {
                nodeArr[i] = new NODE();
                i++;
            } else {
                int i2 = 0;
                while (true) {
                    CODER[] coderArr = this.redexData_coders;
                    if (i2 < coderArr.length) {
                        coderArr[i2] = new CODER();
                        i2++;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    // Estimates the average distance between repeated byte values; a short distance means compressible data.
    boolean isCompressible(byte[] data, int offset, int length) {
        int e1 = 256;
        int[] inSeqMap = new int[256];
        // Inputs shorter than 350 bytes are always called compressible.
        if (length < 350) {
            return true;
        }
        // Gives every byte value a virtual earlier position 0 to 255, so its first real occurrence
        // has a defined distance.
        for (int i = 0; i < 256; i += 4) {
            inSeqMap[i] = i;
            inSeqMap[i + 1] = i + 1;
            inSeqMap[i + 2] = i + 2;
            inSeqMap[i + 3] = i + 3;
        }
        int tmpEnd = length + 252;
        int pos = offset;
        // The first 128 bytes only record positions (e1 runs from 256 to 384) and add nothing to
        // the sum.
        while (e1 < 384) {
            inSeqMap[data[pos] & 255] = e1;
            inSeqMap[data[pos + 1] & 255] = e1 + 1;
            inSeqMap[data[pos + 2] & 255] = e1 + 2;
            inSeqMap[data[pos + 3] & 255] = e1 + 3;
            pos += 4;
            e1 += 4;
        }
        int e2 = e1;
        int distanceSum = 0;
        // Each byte subtracts the previous position of its value. The closed-form sum of the
        // current positions is added at the end, so the total is the sum of gaps.
        while (e2 < tmpEnd) {
            int value = data[pos] & 255;
            distanceSum -= inSeqMap[value];
            inSeqMap[value] = e2;
            value = data[pos + 1] & 255;
            distanceSum -= inSeqMap[value];
            inSeqMap[value] = e2 + 1;
            value = data[pos + 2] & 255;
            distanceSum -= inSeqMap[value];
            inSeqMap[value] = e2 + 2;
            value = data[pos + 3] & 255;
            distanceSum -= inSeqMap[value];
            inSeqMap[value] = e2 + 3;
            pos += 4;
            e2 += 4;
        }
        int cnt = e2 - e1;
        // An average gap under 190 counts as compressible. A run of one repeated byte has gaps of
        // 1, while bytes cycling through all 256 values have gaps of 256.
        return (distanceSum + ((e1 + e2) * cnt >> 1)) / cnt < 190;
    }

    /**
     * Expands one packet into the history buffer and describes the result in expanded. Errors
     * found during decoding are thrown only after the output fields are set.
     */
    void expand(int port, byte additionalControl, byte[] data, int offset, int highestPhysicalUshort, int nrOfSourceBytes, V3ExpandedData expanded) {
        this.redexData_ThinwireParserErrorCode = (byte) 0;
        this.redexData_ExpanderErrorCode = (byte) 0;
        // Space left before the end of the usable history.
        int distance = this.redexData_HistoryBufferLength + 4 - this.redexData_headPos;
        // With 2048 bytes or fewer left, writing restarts at 4. reduce uses the same rule, so both
        // sides keep identical history positions.
        if (distance <= 2048) {
            this.redexData_headPos = 4;
        } else if (nrOfSourceBytes > distance) {
            this.redexData_ExpanderErrorCode = (byte) 98;
            throw new V3ExpanderException("WRAP ERROR distance = " + distance + ", nrOfBytesToMake = " + nrOfSourceBytes + "\n");
        }
        int startPos = this.redexData_headPos;
        // Port 61 picks its coders per field, so additionalControl is checked only for other
        // ports.
        if (port != 61 && (additionalControl < 0 || additionalControl >= this.redexData_ActualNrOfCoders)) {
            throw new V3ExpanderException("Invalid coder " + ((int) additionalControl));
        }
        if (!RestartExpander(data, offset, nrOfSourceBytes, highestPhysicalUshort)) {
            throw new V3ExpanderException("Could not restart expander");
        }
        if (port == 61) {
            ExpandThinwireData();
        } else {
            // Any other port expands every byte through the single coder additionalControl.
            ExpandBytes(additionalControl, nrOfSourceBytes);
        }
        // Tells the next reduce on this object whether a string is open.
        this.redexData_InString = this.redexData_StringLength != -1;
        // Bytes loaded minus whole bytes still unread in the reservoir. For example, 10 bytes
        // loaded with 19 bits left gives 10 - 2 = 8.
        expanded.nrOfBytesConsumed = (this.redexData_compressedIndex - offset) - ((this.redexData_NrOfCompressedBits & 255) >>> 3);
        expanded.start = startPos;
        int generated = expanded.length = this.redexData_headPos - startPos;
        // The result is a window into the shared buffer; later calls write into the same array.
        expanded.data = this.redexData_historyBuffer;
        byte b = this.redexData_ExpanderErrorCode;
        if (b != 0) {
            throw new V3ExpanderException("EXPANDER ERROR " + ((int) b));
        }
        byte b2 = this.redexData_ThinwireParserErrorCode;
        if (b2 != 0) {
            throw new V3ExpanderException("THINWIRE PARSER ERROR " + ((int) b2));
        }
        if (this.redexData_NrOfExpanderBytesRemaining != 0) {
            throw new V3ExpanderException("TERMINATION ERROR");
        }
        if (generated > this.redexData_MaxVirtualWriteLength) {
            this.redexData_ExpanderErrorCode = (byte) 99;
            throw new V3ExpanderException("Generated too much data (" + expanded.length + " bytes)");
        }
    }

    /**
     * Sets the number of coders in use and the write limit, then rebuilds every coder. Returns
     * false when the history cannot give up room for the extra coders.
     */
    boolean configure(int actualNrOfCoders, int maxVirtualWriteLength) {
        if (actualNrOfCoders > this.redexData_DefaultNrOfCoders) {
            // For example, 1 default coder and 3 requested removes 2 * 860 = 1720 bytes of
            // history. The request is refused once that reaches half the history.
            int historyBufferReductionMask = V3_MAX_CODER_SIZE * (actualNrOfCoders - this.redexData_DefaultNrOfCoders);
            if (historyBufferReductionMask >= this.redexData_HistoryBufferLength >>> 1) {
                return false;
            }
            this.redexData_HistoryBufferLength -= historyBufferReductionMask;
            CODER[] redexData_coders_backup = this.redexData_coders;
            this.redexData_coders = new CODER[actualNrOfCoders];
            // Existing coder objects are kept and new ones appended; InitCoder then resets all of
            // them.
            System.arraycopy(redexData_coders_backup, 0, this.redexData_coders, 0, redexData_coders_backup.length);
            int i = redexData_coders_backup.length;
            while (true) {
                CODER[] coderArr = this.redexData_coders;
                if (i >= coderArr.length) {
                    break;
                }
                coderArr[i] = new CODER();
                i++;
            }
        }
        for (int j = 0; j < actualNrOfCoders; j++) {
            InitCoder(this.redexData_coders[j]);
        }
        this.redexData_ActualNrOfCoders = actualNrOfCoders;
        this.redexData_MaxVirtualWriteLength = maxVirtualWriteLength;
        this.redexData_FullyInitialized = true;
        return true;
    }

    /**
     * Compresses input into bit stream words, making the same history, hash and coder updates as
     * the expander so it can decode the output. The input is cut into sections no larger than half
     * the remaining output, and open strings are carried into the next call.
     */
    void reduce(int port, int additionalControl, byte[] data, int startIndex, int length, byte[] compressedData, int compressedPos, int outMaxBytes, V3ReducedData reduced) {
        int historyBufferLength = this.redexData_HistoryBufferLength;
        // Applies the same wrap rule as expand. Otherwise it caps the input at the space left, so
        // nrOfBytesConsumed can be smaller than length.
        int historySize = historyBufferLength + 4 - this.redexData_headPos;
        if (historySize <= 2048) {
            this.redexData_headPos = 4;
            historySize = length;
        } else if (length <= historySize) {
            historySize = length;
        }
        int inEnd = startIndex + historySize;
        byte[] output;
        int outStep;
        if (compressedData == null) {
            // only the size of the output is wanted
            output = this.redexData_DummyOutputBuffer;
            // With a step of 0, every store lands at the start of the dummy buffer and outPos
            // never moves. The history, hash table and coder still advance as if the data had been
            // sent.
            outStep = 0;
            outMaxBytes = 134217727;
            compressedPos = 0;
        } else {
            output = compressedData;
            outStep = 2;
        }
        int outMax = outMaxBytes + compressedPos;
        CODER coder = this.redexData_coders[additionalControl];
        int headPos = this.redexData_headPos;
        int limit = historyBufferLength + 4;
        int shift = this.redexData_HashShift;
        int mask = this.redexData_HashTableMask;
        int historyBufferMask = this.redexData_HistoryBufferMask;
        int checkMask = this.redexData_CheckMask;
        reduced.nrOfBytesConsumed = 0;
        reduced.nrOfBytesGenerated = 0;
        // One output byte is held back. With fewer than 6 bytes of room nothing is encoded, and
        // both counts stay 0.
        int outRemaining = outMax - compressedPos - 1;
        if (outRemaining < 6) {
            return;
        }
        int inputLeft = inEnd - startIndex;
        int halfOutRemaining = outRemaining >>> 1;
        // A literal costs at most 16 bits: a flag, up to 8 code bits and up to 7 extra bits. A
        // section of half the remaining bytes therefore always fits.
        int inNext = startIndex + (inputLeft > halfOutRemaining ? halfOutRemaining : inputLeft);
        int outPos = compressedPos;
        int matchPos = -1;
        int stringStart = -1;
        boolean bInString = false;
        int nrOfBitsToOutput = 0;
        byte stringLengthBits = -1;
        int tempCompressedBits = 0;
        byte currentByte = 0;
        int inPos = startIndex;
        // Control flow: break newLiteral sets NEXT_BYTE, break lengthCode enters the literal loop,
        // break stringMatch writes a string length, and a plain break from the switch extends a
        // string.
        int currentState = INITIAL;
        while (true) {
            newLiteral:
            {
                lengthCode:
                {
                    stringMatch:
                    {
                        switch (currentState) {
                            case INITIAL:
                                // A string is open from the last call. A 0 bit continues it when
                                // the next byte still matches below limit. A 1 bit
                                // (tempCompressedBits = 1) closes it, and the byte goes out as a
                                // literal without a flag; RestartExpander reads this bit.
                                if (this.redexData_InString) {
                                    matchPos = this.redexData_matchPos;
                                    currentByte = data[inPos];
                                    if (currentByte == this.redexData_historyBuffer[matchPos] && matchPos < limit) {
                                        stringStart = matchPos;
                                        nrOfBitsToOutput = 1;
                                        currentState = NEXT_STRING_BYTE;
                                        continue;
                                    }
                                    nrOfBitsToOutput = 1;
                                    tempCompressedBits = 1;
                                    currentState = UNMATCHED_BYTE;
                                    continue;
                                }
                                break newLiteral;
                            case NEXT_SECTION: {
                                // Starts a new section, again limited to half the output room
                                // left.
                                int sectionLength = inEnd - inPos;
                                int half = outRemaining >>> 1;
                                if (sectionLength > half) {
                                    sectionLength = half;
                                }
                                inNext = inPos + sectionLength;
                                // A string that reached the section end either runs on into the
                                // new section or is closed here.
                                if (bInString) {
                                    currentByte = data[inPos];
                                    if (this.redexData_historyBuffer[matchPos] == currentByte && matchPos < limit) {
                                        currentState = NEXT_STRING_BYTE;
                                        bInString = false;
                                        break;
                                    }
                                    currentState = END_OF_STRING;
                                    bInString = false;
                                    continue;
                                }
                                break newLiteral;
                            }
                            case NEXT_BYTE:
                            case UNMATCHED_BYTE:
                                break lengthCode;
                            case NEXT_STRING_BYTE:
                                break;
                            case END_OF_STRING:
                                break stringMatch;
                            case END_OF_SECTION_IN_STRING: {
                                // Reserves room for the open string's length code, estimated from
                                // its length plus 10: the short code size below 128, otherwise 32
                                // or 48 bits.
                                int distance = matchPos - stringStart + 10;
                                stringLengthBits = distance < 128 ? StringEncodingNrOfBits[distance] : distance < 16384 ? (byte) 32 : (byte) 48;
                                bInString = true;
                            }
                            // fall through
                            case END_OF_SECTION:
                                if (inPos < inEnd) {
                                    // Pending bits and that reserve, rounded up to bytes, come off
                                    // the remaining output before deciding whether another section
                                    // fits.
                                    outRemaining = outMax - outPos - (nrOfBitsToOutput + stringLengthBits + 7 >>> 3);
                                    if (outRemaining >= 6) {
                                        currentState = NEXT_SECTION;
                                        continue;
                                    }
                                }
                                // fall through
                            case FINISH:
                                // Saves headPos, writes the length of any open string so far and
                                // flushes. The next call and the expander then deal with the
                                // continuation bit.
                                this.redexData_headPos = headPos;
                                if (bInString) {
                                    int stringLength = matchPos - stringStart;
                                    // Long lengths are sent as seven zero bits plus seven length
                                    // bits per group, lowest group first, as ExpandByte reads
                                    // them.
                                    while (stringLength >= 128) {
                                        byte bitPosition = (byte) (nrOfBitsToOutput + 7);
                                        tempCompressedBits |= (stringLength & 127) << bitPosition;
                                        nrOfBitsToOutput = (byte) (bitPosition + 7);
                                        stringLength >>>= 7;
                                        if (nrOfBitsToOutput >= 16) {
                                            STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) tempCompressedBits, output, outPos);
                                            outPos += outStep;
                                            tempCompressedBits >>>= 16;
                                            nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                                        }
                                    }
                                    tempCompressedBits |= StringEncodingBitPattern[stringLength] << nrOfBitsToOutput;
                                    nrOfBitsToOutput = (byte) (nrOfBitsToOutput + StringEncodingNrOfBits[stringLength]);
                                    if (nrOfBitsToOutput >= 16) {
                                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) tempCompressedBits, output, outPos);
                                        outPos += outStep;
                                        tempCompressedBits >>>= 16;
                                        nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                                    }
                                }
                                // Flushes leftover bits one byte at a time; outStep >>> 1 moves
                                // one byte, or none with the dummy buffer.
                                for (; nrOfBitsToOutput > 0; nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 8)) {
                                    output[outPos] = (byte) tempCompressedBits;
                                    outPos += outStep >>> 1;
                                    tempCompressedBits >>>= 8;
                                }
                                this.redexData_InString = bInString;
                                this.redexData_matchPos = matchPos;
                                if (bInString) {
                                    // 0 marks the string as open for RestartExpander and for the
                                    // next reduce.
                                    this.redexData_StringLength = 0;
                                } else {
                                    this.redexData_StringLength = -1;
                                }
                                reduced.nrOfBytesConsumed = inPos - startIndex;
                                reduced.nrOfBytesGenerated = outPos - compressedPos;
                                return;
                            default:
                                throw new IllegalStateException("We've had an unknown state!!!:" + currentState);
                        }
                        byte[] historyBuffer = this.redexData_historyBuffer;
                        // Copies matching bytes into the history while the input keeps matching
                        // and the match stays below limit.
                        while (currentState == NEXT_STRING_BYTE) {
                            inPos++;
                            matchPos++;
                            int nextHeadPos = headPos + 1;
                            historyBuffer[headPos] = currentByte;
                            // The section ended inside the string, so its length is not written
                            // yet.
                            if (inPos == inNext) {
                                headPos = nextHeadPos;
                                currentState = END_OF_SECTION_IN_STRING;
                                continue;
                            }
                            currentByte = data[inPos];
                            if (matchPos >= limit || historyBuffer[matchPos] != currentByte) {
                                currentState = END_OF_STRING;
                            }
                            headPos = nextHeadPos;
                        }
                        if (currentState != END_OF_STRING) {
                            continue;
                        }
                    }
                    // The string ended on a mismatch. Its length is the number of bytes matched,
                    // and the byte that broke it goes out as a literal without a flag, as the
                    // expander expects.
                    int stringLength = matchPos - stringStart;
                    while (stringLength >= 128) {
                        byte bitPosition = (byte) (nrOfBitsToOutput + 7);
                        tempCompressedBits |= (stringLength & 127) << bitPosition;
                        nrOfBitsToOutput = (byte) (bitPosition + 7);
                        stringLength >>>= 7;
                        if (nrOfBitsToOutput >= 16) {
                            STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) tempCompressedBits, output, outPos);
                            outPos += outStep;
                            tempCompressedBits >>>= 16;
                            nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                        }
                    }
                    tempCompressedBits |= StringEncodingBitPattern[stringLength] << nrOfBitsToOutput;
                    nrOfBitsToOutput = (byte) (nrOfBitsToOutput + StringEncodingNrOfBits[stringLength]);
                    if (nrOfBitsToOutput >= 16) {
                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) tempCompressedBits, output, outPos);
                        outPos += outStep;
                        tempCompressedBits >>>= 16;
                        nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                    }
                    currentState = UNMATCHED_BYTE;
                }
                while (currentState == NEXT_BYTE || currentState == UNMATCHED_BYTE) {
                    if (currentState == NEXT_BYTE) {
                        currentByte = data[inPos];
                        byte[] historyBuffer = this.redexData_historyBuffer;
                        // Same context and bucket as the expander computes before each byte.
                        int currentSubSequence = ((historyBuffer[headPos - 1] & 255) << 24) | ((historyBuffer[headPos - 2] & 255) << 16) | ((historyBuffer[headPos - 3] & 255) << 8);
                        int hashTableIndex = ((currentSubSequence >>> 8) ^ (currentSubSequence >>> shift)) & mask;
                        int[] hashTable = this.redexData_hashTable;
                        int matchingEntry = hashTable[hashTableIndex];
                        int current = currentByte & 255;
                        // The entry is always replaced with the current byte, so the table
                        // predicts the latest byte seen after each context.
                        int key = (currentSubSequence & checkMask) | (current << 24) | (headPos - 4);
                        hashTable[hashTableIndex] = key;
                        // The check bits agree, so the expander will read a flag bit here.
                        if (((matchingEntry ^ key) & checkMask) == 0) {
                            if (matchingEntry >>> 24 == current) {
                                matchPos = 4 + (matchingEntry & historyBufferMask);
                                // a zero bit announces a string
                                nrOfBitsToOutput = (byte) (nrOfBitsToOutput + 1);
                                // The history byte at the match no longer equals the prediction,
                                // so the prediction covers just this byte and no string starts.
                                if (historyBuffer[matchPos] != currentByte) {
                                    inPos++;
                                    int nextHeadPos = headPos + 1;
                                    historyBuffer[headPos] = currentByte;
                                    if (nrOfBitsToOutput >= 16) {
                                        output[outPos] = (byte) tempCompressedBits;
                                        output[outPos + 1] = (byte) (tempCompressedBits >>> 8);
                                        outPos += outStep;
                                        tempCompressedBits >>>= 16;
                                        nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                                    }
                                    if (inNext < inPos) {
                                        headPos = nextHeadPos;
                                        continue;
                                    }
                                    headPos = nextHeadPos;
                                    currentState = END_OF_SECTION;
                                    stringLengthBits = 0;
                                } else {
                                    // The first string byte is known to match, so the string
                                    // starts here.
                                    stringStart = matchPos;
                                    currentState = NEXT_STRING_BYTE;
                                }
                                break;
                            }
                            // Wrong prediction: a 1 bit, then the literal.
                            tempCompressedBits |= 1 << nrOfBitsToOutput;
                            nrOfBitsToOutput = (byte) (nrOfBitsToOutput + 1);
                        }
                    }
                    // Literal: the band's code, then the index's low bits as extra bits. For
                    // example, index 5 is in band 3, and its extra bits are 5 & 3 = 1.
                    this.redexData_historyBuffer[headPos] = currentByte;
                    byte[] symbolIndexes = coder.symbolIndex;
                    int current = currentByte & 255;
                    int index = symbolIndexes[current] & 255;
                    int band = IndexToBand[index] & 255;
                    byte[] bandCode = coder.bandCodes[band];
                    headPos++;
                    int codeBits = tempCompressedBits | ((bandCode[1] & 255) << nrOfBitsToOutput);
                    byte extraBitPosition = (byte) (nrOfBitsToOutput + (bandCode[0] & 255));
                    tempCompressedBits = codeBits | ((bandCode[3] & 255 & index) << extraBitPosition);
                    nrOfBitsToOutput = (byte) (extraBitPosition + (bandCode[2] & 255));
                    if (nrOfBitsToOutput >= 16) {
                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) tempCompressedBits, output, outPos);
                        outPos += outStep;
                        tempCompressedBits >>>= 16;
                        nrOfBitsToOutput = (byte) (nrOfBitsToOutput - 16);
                        // Ticks only on a word flush, matching the expander's refill, so both
                        // rebuild after the same literal.
                        if (coder.recalcCountdown-- == 0) {
                            MakeHuffmanCodes(coder);
                        }
                    }
                    coder.frequencies[band]++;
                    // The same promotion swap as in ExpandByte keeps both permutations equal.
                    byte[] victims = coder.victims;
                    int victim = victims[band] & 255;
                    victims[band] = NextVictim[victim];
                    byte[] symbols = coder.symbols;
                    int oldSymbol = symbols[victim] & 255;
                    symbolIndexes[oldSymbol] = (byte) index;
                    symbolIndexes[current] = (byte) victim;
                    symbols[victim] = currentByte;
                    symbols[index] = (byte) oldSymbol;
                    // The section ends when the next byte would reach inNext.
                    if (++inPos < inNext) {
                        currentState = NEXT_BYTE;
                    } else {
                        currentState = END_OF_SECTION;
                        stringLengthBits = 0;
                    }
                }
                continue;
            }
            currentState = NEXT_BYTE;
        }
    }

    boolean isFullyInitialized() {
        // True once configure has run.
        return this.redexData_FullyInitialized;
    }

    void setUseLightweightObjectParsing(boolean lwop) {
        // With true, cache object commands skip their type headers and expand their whole payload
        // as plain object bytes.
        this.redexData_UseLightweightObjectParsing = lwop;
    }

    /**
     * Adaptive state for one coder. symbols maps index to symbol and symbolIndex maps symbol to
     * index, always as inverse permutations. victims holds the next promotion slot per band, and
     * frequencies holds the band weights for the next tree.
     */
    private class CODER {
        /**
         * One row per band: code length, code bits, extra-bit count and extra-bit mask.
         */
        byte[][] bandCodes;
        int[] frequencies;
        /**
         * Indexed by the next eight stream bits: high nibble code length, low nibble band.
         */
        byte[] lookupTable;
        /**
         * Literal ticks left before the next MakeHuffmanCodes; recalcLimit is the countdown for
         * the rebuild after that.
         */
        int recalcCountdown;
        int recalcLimit;
        byte[] symbolIndex;
        byte[] symbols;
        byte[] victims;

        private CODER() {
            this.symbols = new byte[256];
            this.symbolIndex = new byte[256];
            this.victims = new byte[9];
            this.frequencies = new int[9];
            // Array.newInstance(Byte.TYPE, 9, 4) builds a byte[9][4], one row per band.
            this.bandCodes = (byte[][]) Array.newInstance(Byte.TYPE, 9, 4);
            this.lookupTable = new byte[256];
        }
    }

    /**
     * Work node for MakeHuffmanCodes. next links the weight-sorted list, parent and bit give the
     * path to the root, and weight is the summed band weight.
     */
    private class NODE {
        int bit;
        int next;
        int parent;
        int weight;

        private NODE() {
        }
    }
}
