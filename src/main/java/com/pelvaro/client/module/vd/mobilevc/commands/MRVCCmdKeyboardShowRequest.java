package com.pelvaro.client.module.vd.mobilevc.commands;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks to show the soft keyboard. Command 129; after the header: keyboard state flags (2),
 * then the edit field as left, top, right, bottom (4 each).
 */
public class MRVCCmdKeyboardShowRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_keyboardStateFlags;
	private Rect m_editFieldRectangle;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_keyboardStateFlags = vStream.readInt2();
		Rect rect = new Rect();
		rect.left = vStream.readInt4();
		rect.top = vStream.readInt4();
		rect.right = vStream.readInt4();
		rect.bottom = vStream.readInt4();
		m_editFieldRectangle = rect;
	}

	public int getKeyboardStateFlags()
	{
		return m_keyboardStateFlags;
	}

	public Rect getEditFieldRectangle()
	{
		return m_editFieldRectangle;
	}
}
