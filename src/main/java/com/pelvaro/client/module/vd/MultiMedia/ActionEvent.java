/*
 * Carries a command string and an arbitrary parameter object from a source object to listeners.
 * Listeners implement the nested OnActionListener interface, whose single method receives the
 * event.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.util.EventObject;

public class ActionEvent extends EventObject
{
	private static final long serialVersionUID = 8443062802208826053L;
	private String mCommand;
	private Object mParams;
	
	public ActionEvent(Object source, String command, Object params) 
	{
		super(source);
		mCommand = command;
		mParams = params;
	}
	
	public String getActionCommand()
	{
		return mCommand;
	}
	
	public Object getParams()
	{
		return mParams;
	}
	
	public interface OnActionListener 
	{
		public void actionPerformed(ActionEvent event);
	}
}
