/*
 * Frames traffic with a 3-byte header made of a type byte and a 16-bit big-endian length. On the
 * write path it prepends this header; on the read path it gathers incoming chunks into one buffer
 * until a whole block is present, then passes it to gConsumer marked as uncompressed or GZIP. The
 * fields buffer, start, offset, muxtype and blocklen keep reassembly state between consumeData
 * calls. Any failure ends both the consumer and the write stream and is rethrown.
 */
package com.pelvaro.vpn.compress;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.stackdriver.ProtocolDriver;

import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

public class MixMode extends ProtocolDriver {

    private static final Logger Log = Logger.getLogger(MixMode.class
            .getName());
    /**
     * Payload length read from the current block's header.
     */
    int blocklen;
    /**
     * End of the valid bytes in buffer before the current chunk is added.
     */
    int offset = 0;
    /**
     * Index in buffer where the current block's header starts.
     */
    int start = 0;
    private byte buffer[] = null;
    char muxlen = 3;
    /**
     * Room for the largest 16-bit payload plus its 3-byte header.
     */
    int MAX_SSLRECORDSIZE = 65536 + muxlen;
    char muxTypeLen = 1;
    private static final byte NS_DTYP_UNKNOWN = (byte) 0, /*
                                                         * none yet known
                                                         */
    NS_DTYP_NOCMP = (byte) 1; /*
                              * uncompressed data
                              */

    private static final byte NS_DTYP_GZIP = (byte) 2, /*
                                                       * GZIP compressed data
                                                       */
    NS_DTYP_UNUSED = (byte) 14; /* Unused */

    /**
     * The NS_DTYP_UNUSED value means no header has been parsed for the current block yet.
     */
    byte muxtype = NS_DTYP_UNUSED;
    
    int dataLen = -1;
    byte tmp[] = null;
    
    public MixMode(boolean bPeerNSVPN) {
        super(bPeerNSVPN);
        buffer = new byte[MAX_SSLRECORDSIZE];
    }

    public void consumeData(DataPacket data) throws Exception {
        try {
            dataLen = data.getLength();
            tmp = data.getData();
            // Before an overflow, moves the unconsumed bytes from start to offset down to index 0.
            // For example, start 60000, offset 65000 and dataLen 2000 would reach 67000, so 5000
            // bytes are moved and offset becomes 5000.
            if (dataLen + offset > MAX_SSLRECORDSIZE) {
                System.arraycopy(buffer, start, buffer, 0, offset - start);
                offset -= start;
                start = 0;
            }
    
            // offset is not advanced yet, so the checks below use offset+dataLen as the end of the
            // buffered data.
            System.arraycopy(tmp, 0, buffer, offset, dataLen);
    
            // Waits while three or fewer bytes of the block are buffered.
            if (dataLen + offset - start <= muxlen) {
                offset += dataLen;
                return;
            }
    
            // The header is parsed once per block; for example, the bytes 0x01 0x01 0x2C give
            // NOCMP with blocklen 300.
            if (muxtype == NS_DTYP_UNUSED) {
                muxtype = (byte) buffer[start];
                blocklen = (int) (((buffer[start + 1] & 0xff) << 8) | (buffer[start + 2] & 0xff));
            }
    
            // Returns and keeps buffering until the full payload plus header is present.
            if (offset + dataLen - start < blocklen + muxlen) {
                offset += dataLen;
                return;
            }
    
            switch (muxtype) {
            case NS_DTYP_UNKNOWN:
                Log.info("Received NS_DTYP_UNKNOWN block\n");
    
                // The length counts every buffered byte beyond the header, including any bytes of
                // a following block. For example, start 0 with 303 bytes buffered gives 300.
                data.setData(buffer, muxlen, dataLen + offset - start
                        - muxlen, DataPacket.DATA_UNCOMP);
                gConsumer.consumeData(data);
    
                break;
            case NS_DTYP_NOCMP:
                Log.info("Received NOCMP block\n");
    
                data.setData(buffer, muxlen, dataLen + offset - start
                        - muxlen, DataPacket.DATA_UNCOMP);
                gConsumer.consumeData(data);
    
                break;
            case NS_DTYP_GZIP:
                Log.info("Received GZIP block\n");
    
                // Starts after the type byte only, so the two length bytes stay in front of the
                // GZIP payload.
                data.setData(buffer, muxTypeLen, dataLen + offset
                        - start - muxTypeLen, DataPacket.DATA_GZIP);
                gConsumer.consumeData(data);
                break;
            default:
                throw (new UnsupportedEncodingException());
            }
            
            // Resets the type so the next call parses a fresh header.
            muxtype = NS_DTYP_UNUSED;
            // An exact fit empties the buffer. Otherwise start skips past this block; for example,
            // blocklen 300 with 310 bytes buffered gives start 303 and offset 310.
            if (offset + dataLen - start == blocklen + muxlen) {
                start = 0;
                offset = 0;
            } else {
                start += blocklen + muxlen;
                offset += dataLen;
            }
            
        } catch (Exception e) {
            gConsumer.endConsuming(0, e);
            gWriteStream.endWriting(e);
            throw e;
        }
        
    }

    public void writeData(DataPacket data) throws Exception {
        try {
            byte[] send = new byte[data.getLength() + muxlen];
            send[0] = NS_DTYP_NOCMP;
            // Only the low 16 bits of the length fit in the two header bytes.
            send[1] = (byte) ((data.getLength() & 0xff00) >> 8);
            send[2] = (byte) (data.getLength() & 0xff);
            System.arraycopy(data.getData(), 0, send, muxlen, data.getLength());
            data.setData(send, 0, send.length, DataPacket.DATA_UNCOMP);
            gWriteStream.writeData(data);
        } catch (Exception e) {
            gConsumer.endConsuming(0, e);
            gWriteStream.endWriting(e);
            throw e;
        }
    }
    
    public void endConsuming(int level, Throwable reason){
        super.endConsuming(level, reason);
        gConsumer.endConsuming(0, reason);
    }
    
    public void endWriting(Throwable reason){
        super.endWriting(reason);
        gWriteStream.endWriting(reason);
    }
    
    public void initialize(){
        super.initialize();
        setProtocolClass(1);
    }
    
}
