/*
 * Carries one two-byte supported-orientations mask. createFromStream reads it, the getter and
 * setter expose it, serialize writes a VDCapHead header followed by the mask, and toString names
 * the four recognised bits.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapSupportedOrientations extends WireCap {

	/**
	 * Three two-byte units make 6 bytes, with 2 of them for the mask; getSize and the header use
	 * this total.
	 */
	private static final int CAP_SIZE = 3*2;
	
	private int m_supportedOrientationsFeatures;
	
	 /**
	  * Reads only the mask, so the stream must already be past any header; a short stream throws
	  * EOFException.
	  */
	 public static MRVCCapSupportedOrientations createFromStream(VirtualStream stream) throws EOFException
	    {
		 MRVCCapSupportedOrientations cap = new MRVCCapSupportedOrientations();
		  cap.m_supportedOrientationsFeatures = stream.readInt2();
	        return cap;
	    }
	 
	@Override
	public int getSize() {
		return CAP_SIZE;
	}

	public int getSupportedOrientationsFeatures()
    {
        return m_supportedOrientationsFeatures;
    }

	
	@Override
	public int serialize(byte[] buffer, int offset) {
		offset = VDCapHead.serialize(buffer, offset, 21, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_supportedOrientationsFeatures);
		return offset;
	}
	
	 public void setSupportedOrientationsFeatures(int supportedOrientationsFeatures)
	    {
	        m_supportedOrientationsFeatures = supportedOrientationsFeatures;
	    }
	
	 /**
	  * Only the low four bits are named, in the order landscape left, landscape right, portrait
	  * up, portrait down; for example, 0x5 yields CMP_SUPPORTED_ORIENTATIONS_LANDSCAPE_LEFT
	  * CMP_SUPPORTED_ORIENTATIONS_PORTRAIT_UP. These bit positions differ from the ones
	  * MRVCCapOrientation uses for its orientation names.
	  */
	 public String toString() {
		 	String message = "CAPID_SUPPORTED_ORIENTATIONS Orientation features = ";
		 	if ((m_supportedOrientationsFeatures & 1) != 0) {
		 		message += "CMP_SUPPORTED_ORIENTATIONS_LANDSCAPE_LEFT ";
		 	}
		 	if ((m_supportedOrientationsFeatures & 2) != 0) {
		 		message += "CMP_SUPPORTED_ORIENTATIONS_LANDSCAPE_RIGHT ";
		 	}
		 	if ((m_supportedOrientationsFeatures & 4) != 0) {
		 		message += "CMP_SUPPORTED_ORIENTATIONS_PORTRAIT_UP ";
		 	}
		 	if ((m_supportedOrientationsFeatures & 8) != 0) {
		 		message += "CMP_SUPPORTED_ORIENTATIONS_PORTRAIT_DOWN ";
		 	}
		 	return message;
		 }
}
