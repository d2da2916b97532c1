/*
 * Keeps one process-wide table of tracked TCP connections, keyed by source port and shared through
 * instance(). Each accessor looks up the PortMapObj and returns a default when the port is absent:
 * 0 for the destination port, null for the descriptor, false for tunnel mode, CLOSED for state and
 * COMPRESS_NONE for compression. Setters do nothing on a missing port, and initiateFin returns
 * CLOSED for one.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class PortMap {
	private static PortMap uniquePortMap = new PortMap();

	private static final Logger LOGGER = Logger.getLogger(PortMap.class.getName());

	//Concurrent. As accessed across threads.
	private ConcurrentHashMap<Short,PortMapObj> mapkeeper=new ConcurrentHashMap<Short,PortMapObj>(128);

	private PortMap()//SINGLETON.
	{
	}

	public static PortMap instance()//SINGLETON.
	{
		return uniquePortMap;
	}

	public void put(PortMapObj obj)
	{
		// For a duplicate source port, the first entry is kept and the new object is dropped with
		// only a warning.
		if (mapkeeper.containsKey(obj.getSrcPort()))
		{
			LOGGER.warning("THIS SRCPORT EXISTS SURPRISING !! : "+(obj.getSrcPort()&0xffff));
		}
		else
		{
			mapkeeper.put(obj.getSrcPort(), obj);
			LOGGER.info("OutStanding connections = "+mapkeeper.size());
		}
	}

	/**
	 * Keys are signed shorts, so ports above 32767 are stored as negative values. The logs mask
	 * with 0xffff to print them unsigned: (short)40000 is -25536 and prints as 40000.
	 */
	public PortMapObj get(short Port) {
		return  mapkeeper.get(Port);                                                                                              
	}

	public void delete(short Port) {
		LOGGER.info("PortMap remove sp :"+(Port&0xffff));
		mapkeeper.remove(Port);
		LOGGER.info("OutStanding connections = "+mapkeeper.size());
	}
	
	/**
	 * Returns 0 for an unknown port, so a tracked connection whose destination port is 0 looks the
	 * same as a missing one.
	 */
	public short getOrgDestPort(short srcport) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(srcport);
		if (pobj!=null)
			return pobj.getDestPort();
		else
			return 0;
	}

	public ConnectionStack getDescriptor(short port) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			return pobj.getDescriptor();
		else
			return null;
	}

	public boolean contains(short Port) {
		return mapkeeper.containsKey(Port);
	}

	public boolean getTunMode(short port) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			return pobj.getTunMode();
		else
			return false;
	}
	
	public byte getConnectionState(short port) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			return pobj.getConnectionState();
		else
		{
			return PortMapObj.CLOSED;
		}
	}
	
	public void setConnectionState(short port,byte newstate) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			pobj.setConnectionState(newstate);
	}
	
	public byte getCompressionFlag(short port) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			return pobj.getCompressionFlag();
		else
		{
			return PortMapObj.COMPRESS_NONE;
		}
	}
	
	public void setCompressionFlag(short port,byte newFLag) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			pobj.setCompressionFlag(newFLag);
	}
	
	public byte initiateFin(short port)
	{
		byte newstate=PortMapObj.CLOSED;
		
		PortMapObj pobj= (PortMapObj) mapkeeper.get(port);
		if (pobj!=null)
			newstate=pobj.initiateFin();
		
		return newstate;
	}

	public void setDescriptor(short Port, ConnectionStack desptr) {
		PortMapObj pobj= (PortMapObj) mapkeeper.get(Port);
		if (pobj!=null)
			pobj.setDescriptor(desptr);
	}

	public void clear() {
		mapkeeper.clear();
	}
}
