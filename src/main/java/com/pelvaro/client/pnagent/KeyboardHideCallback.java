/*
 * Single-method contract for asking an implementer to hide the keyboard used by search.
 */
package com.pelvaro.client.pnagent;

public interface KeyboardHideCallback {

	public void hideKeyboardFromSearch();

}
