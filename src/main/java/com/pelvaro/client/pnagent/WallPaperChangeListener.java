/*
 * Single-method callback asking an implementer to start picking a wallpaper.
 */
package com.pelvaro.client.pnagent;

public interface WallPaperChangeListener
{
	public void onPickWallpaper();
}
