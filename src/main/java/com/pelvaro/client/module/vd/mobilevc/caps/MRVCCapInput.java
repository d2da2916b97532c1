/*
 * Holds the input capability as four two-byte bit masks, for input devices, keyboard types,
 * keyboard features and return-key types. createFromStream fills the masks by reading them from a
 * VirtualStream. serialize writes a VDCapHead header and then the same four masks in the same
 * order, and getSize reports the total length that the header and the body together take. The
 * setters let a sender fill the masks before serializing, and toString turns each mask into the
 * names of its recognised bits for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapInput extends WireCap
{
    /**
     * Six two-byte units make 12 bytes, and the four mask fields account for 8 of them; getSize
     * returns this full value and serialize passes it to the header, so it must change whenever a
     * field is added or removed.
     */
    private static final int CAP_SIZE = 6*2;


    private int mDeviceInputTypes;
    private int mKbdTypesSupport;
    private int mKbdFeatureSupport;
    private int mReturnKeyTypesSupport;


    /**
     * Only the body is read, so the stream must already sit on the first mask. The read order must
     * match the write order in serialize, or a round trip would swap masks. If the stream ends
     * early, readInt2 throws EOFException and no object is returned.
     */
    public static MRVCCapInput createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapInput cap = new MRVCCapInput();
        cap.mDeviceInputTypes = stream.readInt2();
        cap.mKbdTypesSupport = stream.readInt2();
        cap.mKbdFeatureSupport = stream.readInt2();
        cap.mReturnKeyTypesSupport = stream.readInt2();
        return cap;
    }


    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    public int getmDeviceInputTypes()
    {
        return mDeviceInputTypes;
    }


    public int getmKbdFeatureSupport()
    {
        return mKbdFeatureSupport;
    }


    public int getmKbdTypesSupport()
    {
        return mKbdTypesSupport;
    }


    public int getmReturnKeyTypesSupport()
    {
        return mReturnKeyTypesSupport;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        // The header goes first and returns the offset just past it. Each writeInt2 then returns
        // the next free offset, so the final value is where the next capability can start, and the
        // caller must leave room for all CAP_SIZE bytes from the starting offset.
        offset = VDCapHead.serialize(buffer, offset, 1, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, mDeviceInputTypes);
        offset = ArrayWriter.writeInt2(buffer, offset, mKbdTypesSupport);
        offset = ArrayWriter.writeInt2(buffer, offset, mKbdFeatureSupport);
        offset = ArrayWriter.writeInt2(buffer, offset, mReturnKeyTypesSupport);
        return offset;
    }


    public void setmDeviceInputTypes(int deviceInputTypes)
    {
        mDeviceInputTypes = deviceInputTypes;
    }


    public void setmKbdFeatureSupport(int kbdFeatureSupport)
    {
        mKbdFeatureSupport = kbdFeatureSupport;
    }


    public void setmKbdTypesSupport(int kbdTypesSupport)
    {
        mKbdTypesSupport = kbdTypesSupport;
    }


    public void setmReturnKeyTypesSupport(int returnKeyTypesSupport)
    {
        mReturnKeyTypesSupport = returnKeyTypesSupport;
    }

    
    /**
     * Each mask is tested bit by bit, and the name of every set bit is appended with a trailing
     * space; for example, mDeviceInputTypes = 0x6 gives INPUT_PHYSICAL_KEYBOARD INPUT_TRACKBALL. A
     * zero mask leaves its section empty after the label, and set bits not tested here add no
     * text.
     */
    public String toString() {
    	String message = "CAPID_INPUT. Device Input Types = ";
    	
    	if ((mDeviceInputTypes & 1) != 0)
    		message +="INPUT_DISPLAY_KEYBOARD ";
    	if ((mDeviceInputTypes & 2) != 0)
    		message +="INPUT_PHYSICAL_KEYBOARD ";
    	if ((mDeviceInputTypes & 4) != 0)
    		message +="INPUT_TRACKBALL ";
    	if ((mDeviceInputTypes & 8) != 0)
    		message +="INPUT_MOUSE ";
    	
    	message += " Keyboard Types Support = ";
    	
    	if ((mKbdTypesSupport & 1) != 0)
    		message +="KYBD_TYPE_PHYSICAL_SUPPORT ";
    	if ((mKbdTypesSupport & 2) != 0)
    		message +="KYBD_TYPE_STANDARD_SUPPORT ";
    	if ((mKbdTypesSupport & 4) != 0)
    		message +="KYBD_TYPE_NUMBER_PAD_SUPPORT ";
    	if ((mKbdTypesSupport & 8) != 0)
    		message +="KYBD_TYPE_PHONE_PAD_SUPPORT ";
    	if ((mKbdTypesSupport & 0x10) != 0)
    		message +="KYBD_TYPE_URL_SUPPORT ";
    	if ((mKbdTypesSupport & 0x20) != 0)
    		message +="KYBD_TYPE_EMAIL_SUPPORT ";
    	if ((mKbdTypesSupport & 0x40) != 0)
    		message +="KYBD_TYPE_PHONE_NAME_SUPPORT ";
    	if ((mKbdTypesSupport & 0x80) != 0)
    		message +="KYBD_TYPE_NUMBERS_PUNC_SUPPORT ";
    	if ((mKbdTypesSupport & 0x100) != 0)
    		message +="KYBD_TYPE_DECIMAL_POINT_SUPPORT ";
    	
    	message +=" Keyboard Feature Support = ";
    	
    	// Bits 0x4 and 0x8 of the feature mask are not tested, so they are never named even when
    	// set.
    	if ((mKbdFeatureSupport & 1) != 0)
    		message +="KYBD_HIDE_SUPPORT ";
    	if ((mKbdFeatureSupport & 2) != 0)
    		message +="KYBD_AUTO_CORRECT_SUPPORT ";
    	if ((mKbdFeatureSupport & 0x10) != 0)
    		message +="KYBD_AUTO_CAPITAL_SUPPORT ";
    	if ((mKbdFeatureSupport & 0x20) != 0)
    		message +="KYBD_AUTO_CAPITAL_WORDS_SUPPORT ";
    	if ((mKbdFeatureSupport & 0x40) != 0)
    		message +="KYBD_AUTO_CAPITAL_SENTENCES_SUPPORT ";
    	if ((mKbdFeatureSupport & 0x80) != 0)
    		message +="KYBD_AUTO_CAPITAL_LETTERS_SUPPORT ";
    	if ((mKbdFeatureSupport & 0x100) != 0)
    		message +="KYBD_RETURN_KEY_TYPE_SUPPORT ";

    	message +=" Keyboard Return Key Type Support = ";
    	
    	if ((mReturnKeyTypesSupport & 1) != 0)
    		message +="KYBD_RETURN_KEY_DEFAULT_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 2) != 0)
    		message +="KYBD_RETURN_KEY_GO_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 4) != 0)
    		message +="KYBD_RETURN_KEY_GOOGLE_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 8) != 0)
    		message +="KYBD_RETURN_KEY_JOIN_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 0x10) != 0)
    		message +="KYBD_RETURN_KEY_NEXT_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 0x20) != 0)
    		message +="KYBD_RETURN_KEY_ROUTE_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 0x40) != 0)
    		message +="KYBD_RETURN_KEY_SEARCH_SUPPORT ";
    	if ((mReturnKeyTypesSupport & 0x80) != 0)
    		message +="KYBD_RETURN_KEY_SEND_SUPPORT ";	
    	if ((mReturnKeyTypesSupport & 0x100) != 0)
    		message +="KYBD_RETURN_KEY_DONE_SUPPORT ";
    	
    	
    	return message;
    }

}
