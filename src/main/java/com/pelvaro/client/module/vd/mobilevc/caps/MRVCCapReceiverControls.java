/*
 * Carries one two-byte receiver controls mask, read by createFromStream and written after a
 * VDCapHead header by serialize. There is no setter or getter, so the value comes only from the
 * stream, and an instance made with new serializes a zero mask.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapReceiverControls extends WireCap
{
    private static final int CAP_SIZE = 3*2;

    private int m_receiverControlsFlags;

    /**
     * Reads just the mask, with the stream expected to be on that field; EOFException propagates
     * from readInt2.
     */
    public static MRVCCapReceiverControls createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapReceiverControls cap = new MRVCCapReceiverControls();
        cap.m_receiverControlsFlags = stream.readInt2();
        return cap;
    }



    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 16, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_receiverControlsFlags);
        return offset;
    }


	/**
	 * Only bit 0x1 is named; any other set bits add nothing to the text.
	 */
	public String toString() {
		String message = "CAPID_RECEIVER_CONTROLS Receiver controls flags = ";
		if ((m_receiverControlsFlags & 1) != 0) {
			message += "CONTROLS_ENABLE_DISABLE ";
		}
		return message;
	}
}
