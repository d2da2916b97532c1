/*
 * Lets callers hide a floating menu and ask whether it is showing.
 */
package com.pelvaro.client.gui;

public interface IFloatMenuDisplay
{
	void hideFloatMenu();
	boolean isFloatMenuShowing();
}
