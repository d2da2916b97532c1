package com.pelvaro.client;

/**
 * Carries an integer action id, an action string, or both, to a CtxActionListener. A field that a
 * constructor omits stays 0 or null.
 */
public class CtxActionEvent {
 
	private int m_actionId;
	
	private String m_actionString;
	
	public CtxActionEvent(int actionId) {
		m_actionId = actionId;		
	}
	
	public CtxActionEvent(int actionId, String actionString) {
		m_actionId = actionId;		
		m_actionString = actionString;
	}

	public CtxActionEvent(String actionString) {
		m_actionString = actionString;
	}
	
	public CtxActionEvent() {
	}
	
	public int getActionId() {
		return m_actionId;
	}
	
	public String getActionString() {
		return m_actionString;
	}
	
	
}
