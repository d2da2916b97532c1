package com.pelvaro.client.module.vd.MultiMedia;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each fired ActionEvent to the listeners added so far, in the order they were added.
 */
public class ActionEventSource
{
	private final CopyOnWriteArrayList<ActionEvent.OnActionListener> mListeners = new CopyOnWriteArrayList<ActionEvent.OnActionListener>();

	public void addActionListener(ActionEvent.OnActionListener listener)
	{
		mListeners.add(listener);
	}

	public void fireActionEvent(String command, Object params)
	{
		ActionEvent event = new ActionEvent(this, command, params);
		for (ActionEvent.OnActionListener listener : mListeners)
		{
			listener.actionPerformed(event);
		}
	}
}
