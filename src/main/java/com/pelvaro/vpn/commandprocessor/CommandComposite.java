/*
 * Command that keeps child commands in an ordered list, reachable through add, remove, clear, get
 * and an iterator. Copying builds a new UDPDatagram and adds each child's Copy() result, so the
 * copy is a UDPDatagram whatever the concrete subclass.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.UDPDatagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CommandComposite extends Command {
	protected List<Command> Commands = new ArrayList<Command>();
	
	@Override
	public void add(Command cmd) {
		this.Commands.add(cmd);
	}

	@Override
	public void remove(Command cmd) {
		this.Commands.remove(cmd);
	}

	@Override
	public void clear() {
		this.Commands.clear();
	}
	
	@Override	
	public Iterator<Command> createIterator() {		
		return Commands.listIterator();
	}
	
	public Command get(int i){
		return Commands.get(i);
	}
	
	@Override
	protected Command _Copy() {
		UDPDatagram cGrp = new UDPDatagram();
		
		//copy all children members
		Iterator<Command> childIt = this.createIterator();
		while(childIt.hasNext()){
			cGrp.add(childIt.next().Copy());
		}
		
		return cGrp;
	}
}
