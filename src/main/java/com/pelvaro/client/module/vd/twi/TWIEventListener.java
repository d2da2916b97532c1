/*
 * Listener for window deletion, window move or resize, and menu creation events, each identified
 * by an integer id.
 */
package com.pelvaro.client.module.vd.twi;

public interface TWIEventListener 
{
	public void windowDeleted(int id);
	public void windowMoved(int id, int width, int height,int top, int left);
	public void menuCreated(int mid, int posx, int posy, int width, int height, int flags);

}
