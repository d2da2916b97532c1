package com.pelvaro.vpn.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * Class containing compression logic
 */
public class GZipCompress {
    
    public static Logger LOGGER = Logger.getLogger(GZipCompress.class.getName());
    
    /*
     * The returned block is prefixed with the length of the compressed data
     * followed by the length of the uncompressed data. Each length takes one
     * byte if it is <= 127, otherwise two bytes with bit 0x8000 set.
     */
    
    /**
     * This method does GZIP compression.
     * 
     * @param toCompress
     *            byte[] which has to be compressed
     * @return The return byte[] consists of the compressed byte[] from the
     *         parameter and additional header information (see the comment
     *         above this method).
     */
    public static byte[] compress(byte[] toCompress) throws IOException {

        byte[] compressedBytes = null;
        byte[] data = new byte[2048];
        // length bytes of the compressed and the uncompressed data
        byte[] metaInfo = new byte[4];

        if (toCompress == null) {
            return compressedBytes;
        }

        ByteArrayInputStream in;
        ByteArrayOutputStream out;
        GZIPOutputStream gzipOut;

        in = new ByteArrayInputStream(toCompress);
        out = new ByteArrayOutputStream(2048);
        gzipOut = new GZIPOutputStream(out);

        for (;;) {
            int count = in.read(data, 0, 2048);
            if (count == -1) {
                break;
            }
            gzipOut.write(data, 0, count);
        }
        
        gzipOut.flush();
        gzipOut.finish();
        out.flush();
        
        compressedBytes = out.toByteArray();
        
        /**
         * length of compressed data (without 1st mux type byte)
         */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        int indexOfGZIPBlock;
        if (compressedBytes.length <= 127) {
            dos.writeInt(compressedBytes.length);
            dos.flush();

            byte[] lengthOfCompressedBytes = bos.toByteArray();
            LOGGER.fine("Length of GZIP block is <= 127 bytes: "
                    + compressedBytes.length);
            metaInfo[0] = lengthOfCompressedBytes[3];
            indexOfGZIPBlock = 1;
        } else {
            dos.writeInt(compressedBytes.length | 0x8000);
            dos.flush();

            byte[] lengthOfCompressedBytes = bos.toByteArray();
            LOGGER.fine("Length of GZIP block is > 127 bytes: "
                    + compressedBytes.length);
            metaInfo[0] = lengthOfCompressedBytes[2];
            metaInfo[1] = lengthOfCompressedBytes[3];
            indexOfGZIPBlock = 2;
        }
        bos.close();
        dos.close();
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);

        if (toCompress.length <= 127) {
            dos.writeInt(toCompress.length);
            dos.flush();

            byte[] lengthOfUncompressedBytes = bos.toByteArray();
            LOGGER.fine("Length of uncompressed data <= 127 bytes: "
                    + toCompress.length);
            ++indexOfGZIPBlock;
            metaInfo[indexOfGZIPBlock - 1] = lengthOfUncompressedBytes[3];
        } else {
            dos.writeInt(toCompress.length | 0x8000);
            dos.flush();

            byte[] lengthOfUncompressedBytes = bos.toByteArray();
            LOGGER.fine("Length of uncompressed data > 127 bytes: "
                    + toCompress.length);
            indexOfGZIPBlock += 2;
            metaInfo[indexOfGZIPBlock - 2] = lengthOfUncompressedBytes[2];
            metaInfo[indexOfGZIPBlock - 1] = lengthOfUncompressedBytes[3];
        }
        bos.close();
        dos.close();

        /*
         * Copy MetaInfo to final byte array which will be returned.
         */
        byte[] compressedBytesAndHeaders = new byte[compressedBytes.length
                + indexOfGZIPBlock];

        for (int i = 0; i < indexOfGZIPBlock; ++i) {
            compressedBytesAndHeaders[i] = metaInfo[i];
        }

        for (int i = indexOfGZIPBlock; i < compressedBytesAndHeaders.length; ++i) {
            compressedBytesAndHeaders[i] = compressedBytes[i
                    - indexOfGZIPBlock];
        }
        
        LOGGER.fine("compressedBytes.length: " + compressedBytes.length);
        for (int i = 0; i < indexOfGZIPBlock; ++i) {
            LOGGER.fine("compressedBytesAndHeaders[" + i + "]: "
                    + compressedBytesAndHeaders[i]);
        }

        in.close();
        out.close();
        gzipOut.close();
        
        compressedBytes = compressedBytesAndHeaders;
        
        return compressedBytes;

    }

    /**
     * This method does GZIP compression on a part of a byte[] and not on the
     * whole byte[].
     * 
     * @param toCompress
     *            byte[] which has to be compressed
     * @param length
     *            number of leading bytes to compress
     * @return The return byte[] consists of the compressed byte[] from the
     *         parameter and additional header information (see the comment
     *         above this method).
     */
    public static byte[] compress(byte[] toCompress, int length)
            throws IOException {
        if (length < 0) {
            return null;
        } else if (length < toCompress.length) {
            byte[] tmpToCompress = new byte[length];
            for (int i = 0; i < length; ++i) {
                tmpToCompress[i] = toCompress[i];
            }
            return compress(tmpToCompress);
        } else {

            return compress(toCompress);
        }
    }

}
