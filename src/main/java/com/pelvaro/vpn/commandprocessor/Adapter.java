package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/*
 * This is a simple behavior pushstage decorator. This is typically used to adapt a one type function,
 * to a different type that implements the PushStage
 */
public class Adapter implements PushStage {
	//This is our stage to encapsulate and adapt
	protected final DualInputPushStage stage;
	
	//Constructor for the decorator
	public Adapter(DualInputPushStage s){
		stage = s;
	}	
	
	//this is the method that forwards to the wrapped Stage
	@Override
	public void putA(Command c) throws InterruptedException {
		try{
			stage.putB(c);
		} catch(InterruptedException e){
			//rethrow this exception - it will be handled upstream
			throw e;
		}
	}

}
