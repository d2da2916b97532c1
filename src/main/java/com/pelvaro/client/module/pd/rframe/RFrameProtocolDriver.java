/*
 * Frames each outgoing packet with a 2-byte little-endian length and splits the incoming byte
 * stream back into frames, but only when the module is enabled; otherwise data passes straight
 * through. Outgoing headers go into the two bytes just before the offset, and the data is copied
 * into a new buffer when there is no room. Incoming frames that arrive whole are forwarded as
 * slices of the caller's array. A frame, or a lone header byte, that runs past the end of a call
 * is held in the gBuf fields until later calls complete it.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.util.LogFacade;

/// <summary>
/// RFrame Protocol driver module, performs "data framing" on packets.
///
/// Module handle 9 = PDRFRAME
/// </summary>
public final class RFrameProtocolDriver extends ProtocolDriver {
    private static final boolean DEFAULT_ENABLED = false;

    /**
     * PDRFRAME should use handle 9
     */
    private static final ProtocolDriverParameters MODULE_PARAMETERS =
            new ProtocolDriverParameters("Framing", 1, 1, "PDRFRAME", 9);

    /// <summary>
    /// Creates data framer
    /// </summary>
    public RFrameProtocolDriver() {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
    }

    @Override
    public void writeBytes(byte bytes[], int offset, int length) throws Exception
    {
        // When offset is at least 2, the header is written into the caller's own array, over the
        // two bytes in front of the data.
        if (getEnabled() == true)
        {
            // Write the RFRAME header...
            if (offset < 2)
            {
                // ...but first we need to add some extra space for it
                byte[] buffer = new byte[length + 2];
                System.arraycopy(bytes, offset, buffer, 2, length);
                bytes = buffer;
                offset = 2;
            }
            // Low byte first, then high byte: length 300 gives 0x2C, 0x01; only the low 16 bits of
            // the length fit.
            bytes[offset - 2] = (byte) length;
            bytes[offset - 1] = (byte) (length >> 8);
            // ...and update the pointers
            length+=2;
            offset-=2;
        }
        gWriteStream.writeBytes(bytes, offset, length);
    }

    @Override
    public synchronized void writeBytes(byte[] data, int off, int len, QosType qos) throws Exception {
        if(qos==QosType.IcaTransportUnreliable) {
            writeUnreliableBytes(data, off, len, qos);
        } else {
            writeBytes(data, off, len);
        }
    }

    private void writeUnreliableBytes(byte data[], int off, int len, QosType qos) throws Exception {

        // packetLength keeps the low 14 bits of len and limits how many bytes are sent, while the
        // header carries len's low 16 bits; both agree for len up to 16383.
        int packetLength = len & 0x3fff;
        if (off < 2) {
            byte[] buffer = new byte[len + 2];
            System.arraycopy(data, off, buffer, 2, len);
            data = buffer;
            off = 2;
        }
        data[off - 2] = (byte) (len & 0xff);
        data[off - 1] = (byte) ((len >>> 8) & 0xff);
        off -= 2;
        // qos is passed through so the frame stays on the unreliable transport.
        gWriteStream.writeBytes(data, off, packetLength + 2, qos);
    }

    /**
     * Reassembly buffer; it grows to fit the largest pending frame and is reused for later frames.
     */
    private volatile byte[] gBuf = new byte[2048];
    private volatile int gBufLen;
    private volatile int gBufLeft;
    private volatile int gBufOff;
    private volatile boolean gBufLenUnknown;
    /**
     * Low header byte kept when a call ended right after one header byte.
     */
    private volatile int gHeader0;
    private volatile boolean gBufPending;

    @Override
    public void consumeData(byte data[], int off, int len, QosType qos) throws Exception {

        // If framer is enabled, do the framing...
        if (getEnabled() == true)
        {
            if (gBufPending)
            {
                if (gBufLenUnknown)
                {
                    // Completes a split header: the stored low byte plus this call's first byte as
                    // the high byte, so 0x10 then 0x02 gives 0x0210, which is 528.
                    int h1 = data[off] & 0xFF;

                    // Use value that was stored from previous RLE value read
                    gBufLen = gHeader0 | (h1 << 8);

                    gBufOff = 0;
                    if (gBuf.length < gBufLen)
                    {
                        gBuf = new byte[gBufLen];
                    }
                    gBufLeft = gBufLen;
                    off++;
                    len--;
                    gBufLenUnknown = false;
                }
                // If the frame still needs more than this call holds, everything is appended and
                // the call waits; otherwise the frame is finished, forwarded, and any leftover
                // bytes go through the loop below.
                if (gBufLeft > len)
                {
                    System.arraycopy(data, off, gBuf, gBufOff, len);
                    gBufOff += len;
                    gBufLeft -= len;
                    return;
                }
                else
                {
                    System.arraycopy(data, off, gBuf, gBufOff, gBufLeft);
                    // gBuf is handed over directly, and later partial frames overwrite it.
                    gConsumer.consumeData(gBuf, 0, gBufLen,qos);
                    off += gBufLeft;
                    len -= gBufLeft;
                    gBufPending = false;
                }
            }
            while (len != 0)
            {
                if (len >= 2)
                {
                    // Reads the little-endian frame length; a frame that fits completely is
                    // forwarded without copying.
                    int sz = (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8);
                    off += 2;
                    len -= 2;
                    if (sz <= len)
                    {
                        gConsumer.consumeData(data, off, sz, qos);
                        len -= sz;
                        off += sz;
                        continue;
                    }
                    else
                    {
                        if (qos == QosType.IcaTransportUnreliable) {
                            // An unreliable packet is not reassembled across calls, so the partial frame is dropped.
                            LogFacade.logVerbose("RFrameProtocolDriver", "RFrameProtocolDriver received unreliable error");
                            return;
                        }
                        // A reliable frame that runs past this call is copied into gBuf: with sz
                        // 100 and 40 bytes present, gBufOff becomes 40 and gBufLeft becomes 60.
                        gBufPending = true;
                        if (gBuf.length < sz)
                        {
                            gBuf = new byte[sz];
                        }
                        System.arraycopy(data, off, gBuf, 0, len);
                        gBufLen = sz;
                        gBufOff = len;
                        gBufLeft = sz - len;
                        return;
                    }
                }
                else
                {
                    // A single trailing byte is the low half of the next frame's length; the next
                    // call supplies the high half.
                    gHeader0 = data[off] & 0xFF;
                    gBufLenUnknown = true;
                    gBufPending = true;
                    return;
                }
            }
        }
        else
        {
            gConsumer.consumeData(data, off, len, qos);
        }
    }

}
