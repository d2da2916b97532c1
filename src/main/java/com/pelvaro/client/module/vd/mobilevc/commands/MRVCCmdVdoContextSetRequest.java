package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Hashtable;

/**
 * Host switches the virtual device context to a process. Command 240; after the header: context
 * type (2), process id (4), item count (2), then each item as id (2) and value (4). Type 0 restores
 * the defaults.
 */
public class MRVCCmdVdoContextSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_contextType;
	private int m_processId;
	private Hashtable<Integer, Integer> m_items;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_contextType = vStream.readInt2();
		m_processId = vStream.readInt4();
		int count = vStream.readInt2();
		m_items = new Hashtable<Integer, Integer>();
		for (int i = 0; i < count; i++)
		{
			int id = vStream.readInt2();
			m_items.put(id, vStream.readInt4());
		}
	}

	public int getContextType()
	{
		return m_contextType;
	}

	public int getProcessId()
	{
		return m_processId;
	}

	public Hashtable<Integer, Integer> getItems()
	{
		return m_items;
	}
}
