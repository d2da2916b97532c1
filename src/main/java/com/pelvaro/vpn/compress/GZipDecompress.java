/*
 * Inflates one or more GZIP members found anywhere in a byte array and joins their output into one
 * result. It finds each member by scanning for the two-byte GZIP magic, starts a GZIPInputStream
 * at each hit, and appends that stream's output to a shared ByteArrayOutputStream. The whole-array
 * overload does the work; the length overload copies a prefix and delegates to it, and the
 * offset/length overload repeats the same scan over a window. Truncated input gives null, and
 * other I/O errors are logged and rethrown.
 */
package com.pelvaro.vpn.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Class containing decompression logic
 */
public class GZipDecompress {
    public static int gzipFileCounter = 0;

    public static Logger LOGGER = Logger
            .getLogger(GZipDecompress.class.getName());

    /**
     * This method does GZIP decompression.
     * 
     * @param toDecompress
     *            byte[] which has to be decompressed
     * @return The return byte[] consists of the decompressed byte[] from the
     *         parameter, or null if the data is truncated.
     */
    public static byte[] decompress(byte[] toDecompress) throws IOException {

        // Empty or null input returns null, not an empty array.
        if (toDecompress == null || toDecompress.length <= 0) {
            return null;
        }

        LOGGER.fine("Going to decompress: " + toDecompress.length + " bytes");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream zipIn = null;

        // Stops one byte early because each check reads the pair at i and i+1.
        for (int i = 0; i < (toDecompress.length - 1); ++i) {
            try {
                // GZIP magic number 0x1f 0x8b
                int value = (toDecompress[i + 1] << 8 | toDecompress[i]) & 0xffff;
                // The magic bytes 0x1F then 0x8B, read little-endian, form 0x8B1F. The & 0xffff
                // removes the sign extension from the negative byte 0x8B.
                if (value == 0x8B1F) {
                    LOGGER.fine("New GZIP part starts at index: " + i);
                    // The stream covers every byte from the match to the end of the array, so
                    // trailing data after this member is also fed to the same GZIPInputStream.
                    zipIn = new GZIPInputStream(new ByteArrayInputStream(
                            toDecompress, i, toDecompress.length - i));

                    byte[] data = new byte[2048];
                    int numberOfUncompressedBytes = 0;
                    for (;;) {
                        int count = zipIn.read(data, 0, 2048);
                        if (count == -1) {
                            break;
                        }
                        out.write(data, 0, count);
                        numberOfUncompressedBytes += count;
                    }
                    
                    LOGGER.fine("numberOfUncompressedBytes: "
                            + numberOfUncompressedBytes);
                    
                    /*
                     * Continue the iteration "behind" the current file.
                     */
                    if (numberOfUncompressedBytes != 0) {
                        // Moves the scan forward by the number of bytes produced, not the number
                        // consumed. For example, a match at i=5 that yields 100 bytes makes the
                        // next check happen at i=105.
                        i += numberOfUncompressedBytes - 1;
                    }
                }
            } catch (EOFException e) {
                LOGGER.warning("EOFException while decompression: "
                        + e.toString());
                // A truncated member discards all output gathered so far, including output from
                // earlier complete members.
                return null;
            } catch (IOException e) {
                LOGGER.warning("IOException while decompressing: "
                        + e.toString());
                // Other I/O failures, such as a ZipException for a bad header, are rethrown after
                // logging.
                throw e;
            } catch (NullPointerException e) {
                LOGGER.warning("NullPointerException while decompressing: "
                        + e.toString());
                return null;
            } finally {
                // This finally runs on every loop pass, so after the first match the same stream
                // is closed again on each later pass.
                if (zipIn != null) {
                    zipIn.close();
                }
            }
        }
        
        // If no magic pair is found, the result is an empty array rather than null.
        final byte[] decompressedBytes = out.toByteArray();
        
        LOGGER.fine("Length after decompression: " + decompressedBytes.length);
        
        return decompressedBytes;
    }

    /**
     * This method does GZIP decompression on a part of a byte[] and not on the
     * whole byte[].
     * 
     * @param toDecompress
     *            byte[] which has to be decompressed
     * @param length
     *            number of leading bytes to decompress
     * @return The return byte[] consists of the decompressed byte[] from the
     *         parameter.
     */
    public static byte[] decompress(byte[] toDecompress, int length)
            throws IOException {
        // A negative length gives null; a length of zero leads to an empty copy and therefore also
        // null.
        if (length < 0) {
            return null;
        } else if (length < toDecompress.length) {
            byte[] tmpToDecompress = new byte[length];
            for (int i = 0; i < length; ++i) {
                tmpToDecompress[i] = toDecompress[i];
            }
            return decompress(tmpToDecompress);
        } else {
            // A length at or beyond the array size uses the whole array unchanged.
            return decompress(toDecompress);
        }
    }
    
    public static byte[] decompress(byte[] toDecompress, int offset, int dataLen)
            throws IOException {     

        byte[] decompressedBytes = null;
        
        if (toDecompress == null) {
            return decompressedBytes;
        }

        // Non-positive lengths return null before any scan.
        if (dataLen <= 0) {
            return decompressedBytes;
        }
        
        // end is exclusive, and the scan reads up to index end-1, so offset and dataLen must lie
        // within the array.
        int end = offset + dataLen;

        LOGGER.fine("Going to decompress: " + dataLen + " bytes");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream zipIn = null;
        // Unlike the whole-array overload, closing happens once, in the outer finally, and only
        // for the last stream opened.
        try {            
            for (int i = offset; i < (end - 1); ++i) {
                try {
                    // GZIP magic number 0x1f 0x8b
                    int value = (toDecompress[i + 1] << 8 | toDecompress[i]) & 0xffff;
                    if (value == 0x8B1F) {
                        LOGGER.fine("New GZIP part starts at index: " + i);
                        // The stream is bounded at end, so bytes beyond the window are never read.
                        zipIn = new GZIPInputStream(new ByteArrayInputStream(
                                toDecompress, i, end - i));

                        byte[] data = new byte[2048];
                        int numberOfUncompressedBytes = 0;
                        for (;;) {
                            int count = zipIn.read(data, 0, 2048);
                            if (count == -1) {
                                break;
                            }
                            out.write(data, 0, count);
                            numberOfUncompressedBytes += count;
                        }

                        LOGGER.fine("numberOfUncompressedBytes: "
                                + numberOfUncompressedBytes);

                        /*
                         * Continue the iteration "behind" the current file.
                         */
                        if (numberOfUncompressedBytes != 0) {
                            i += numberOfUncompressedBytes - 1;
                        }
                    }
                } catch (EOFException e) {
                    LOGGER.warning("EOFException while decompression: "
                            + e.toString());
                    // Returns null here too, and the outer finally still closes the last stream.
                    return null;
                } catch (IOException e) {
                    LOGGER.warning("IOException while decompressing: "
                            + e.toString());
                    throw e;
                } catch (NullPointerException e) {
                    LOGGER.warning("NullPointerException while decompressing: "
                            + e.toString());
                            return null;
                }
                
            }

            decompressedBytes = out.toByteArray();

            LOGGER.fine("Length after decompression: "
                        + decompressedBytes.length);
            return decompressedBytes;
        } finally {
            if (zipIn != null) {
                zipIn.close();
            }
        }      
    }
    
}
