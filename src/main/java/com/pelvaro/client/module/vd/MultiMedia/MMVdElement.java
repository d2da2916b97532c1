/*
 * Gathers the byte streams of one command chain and returns them behind an 8-byte little-endian
 * header that holds the total byte count and the type.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.hdx.client.util.LittleEndianUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class combines all the information for a chain of commands.
 */
class MMVdElement implements ProtocolConstants
{
	/**
	 * Starts at 8 so that the count includes the header itself; adding a 20-byte stream then makes
	 * it 28.
	 */
	private int 							mByteCount = 8;
	private long							mType = 0;
	private List<ByteArrayOutputStream> 	mItems = new ArrayList<ByteArrayOutputStream>();
	
	public MMVdElement(long type)
	{
		mType = type;
	}
	
	public void addData(ByteArrayOutputStream data)
	{
		mItems.add(data);
		mByteCount += data.size();
	}
	
	public int getByteCount()
	{
		return mByteCount;
	}
	
	public List<ByteArrayOutputStream> getData()
	{
		// The header.
		List<ByteArrayOutputStream> list = new ArrayList<ByteArrayOutputStream>(mItems.size() + 1);
		ByteArrayOutputStream header = new ByteArrayOutputStream(8);// 2x4bytes.
		LittleEndianUtils.writeInt32(header, mByteCount);
		// The cast keeps only the low 32 bits of the type.
		LittleEndianUtils.writeInt32(header, (int) mType);
		list.add(header);
		
		// Followed by the items.
		for (ByteArrayOutputStream item : mItems) 
			list.add(item);
		
		return list;
	}
}
