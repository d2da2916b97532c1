package com.pelvaro.client.module.vd.mobilevc.commands;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/** <p>The MRVCCmdPickerControlShowRequest class represents MRVC Picker Control Request Command.</p> */
public class MRVCCmdPickerControlShowRequest implements MRVCHost2ClientCommand
{
	// Utility functions:
	private static final String TAG = "MRVCCmdPickerControlSho";

	// Constants:
	private static final String UTF8_CHARSET = PlatformUtils.getCharsetName("UTF8");

	// Instance fields:
	private VdCommandHeader m_commandHeader;
	private int m_controlId; // uint32
	private Rect m_controlBoundingRectangle;
	private int m_listHeadOffset;
	private int m_listByteCount;
	private int m_curListItemIndex;
	private int m_titleLength;
	private int m_titleOffset;
	private ArrayList<String> m_listItems = new ArrayList<String>();
	private String m_title;

	/** Get - MRVC Picker Control Identifier.
	 * @return the m_controlId field
	 */
	public int getControlId() { return m_controlId; }

	/** Get - Picker Control Bounding Rectangle.
	 * @return the m_controlBoundingRectangle field
	 */
	public Rect getControlBoundingRectanle() { return m_controlBoundingRectangle; }

	/** Get - Picker List Head Offset.
	 * @return the m_listHeadOffset field
	 */
	public int getListHeadOffset() { return m_listHeadOffset; }

	/** Get - List Byte Count.
	 * @return the m_listByteCount field
	 */
	public int getListByteCount() { return m_listByteCount; }

	/** Get - Current List Item Index.
	 * @return the m_curListItemIndex field
	 */
	public int getCurListItemIndex() { return m_curListItemIndex; }

	/** Get - Picker List Items.
	 * @return the m_listItems field
	 */
	public ArrayList<String> getListItems() { return m_listItems; }

	/** Get - Title.
	 * @return the m_title field
	 */
	public String getTitle() { return m_title; }

	/** Get - MRVC Command Header.
	 * @return the m_commandHeader field
	 */
	@Override
	public VdCommandHeader getVdCommandHeader() { return m_commandHeader; }

	/** MRVC Picker Control Request Command.
	 *
	 * InputData message:
	 *  0 -17 VD_COMMAND_HEADER
	 * 18-21 Control identifier
	 * 22-37 Controls bounding rectangle
	 * 38-39 Picker list head offset
	 * 40-41 Picker list byte count
	 * 42-43 Current picker list item index
	 * 44-45 Length in bytes of the Title field
	 * 46-47 Picker title byte offset
	 *
	 * InputData2 (stream)
	 * 0-(InputData40-41) Picker list items, each terminated by a null byte
	 * ?-length title text (InputData44-45)
	 *@throws EOFException */
	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream)
			throws EOFException {

		m_commandHeader = commandHeader;

		// Temporary variables:
		int l, t, r, b;

		// InputData1
		m_controlId = vStream.readInt4();
		l = vStream.readInt4();
		t = vStream.readInt4();
		r = vStream.readInt4();
		b = vStream.readInt4();
		// The four ints are passed as left, top, right, bottom, in the order they are read.
		m_controlBoundingRectangle = new Rect(l, t, r, b);
		// The head and title offsets are stored but never used for reading; the list and title are
		// read sequentially instead.
		m_listHeadOffset = vStream.readInt2();
		m_listByteCount = vStream.readInt2();
		m_curListItemIndex = vStream.readInt2();
		m_titleLength = vStream.readInt2();
		m_titleOffset = vStream.readInt2();

		// Read the list items:
		byte[] dateListBytes = new byte[m_listByteCount];
		// The whole list block is consumed before the title, so the title must directly follow it
		// in the stream.
		vStream.readBytes(dateListBytes, 0, m_listByteCount);

		// Loop through the list, looking for null termination characters:
		int offset = 0;
		// The last byte is excluded, so the final item's terminator never triggers an add; for
		// "a\0b\0" (4 bytes) only "a" is added.
		for (int i = 0; i < m_listByteCount - 1; i ++) {
			if (dateListBytes[i] == 0) {
				// Consecutive NULs produce empty items.
				byte[] buf = new byte[i - offset];
				System.arraycopy(dateListBytes, offset, buf, 0, buf.length);
				try {
					// On decode failure the item is skipped and the indexes shift.
					m_listItems.add(new String(buf, UTF8_CHARSET));
				}
				catch (UnsupportedEncodingException e) {
					LogFacade.logError(TAG, LogFacade.describeThrowable(e));
				}
				offset = i + 1;
			}
		}

		// Read the Title:
		byte[] titleBytes = new byte[m_titleLength];
		// The title is read after the list; a zero length gives an empty title.
		vStream.readBytes(titleBytes, 0, m_titleLength);
		try {
			m_title = new String(titleBytes, UTF8_CHARSET);
		}
		catch (UnsupportedEncodingException e) {
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		}
	}
}
