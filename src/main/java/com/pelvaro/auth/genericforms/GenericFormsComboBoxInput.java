package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * An input that lets the user select one of list of displays.
 * displayValues represent what the user sees, and the value is what is transmitted.  The initialSelection specifies the initial state.
 *
 */

public class GenericFormsComboBoxInput   extends GenericFormsInput implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = 4585641166521180894L;

	/**
	 * Array of possible display values for display as a combo box.
	 */
	public GenericFormsDisplayValue[] displayValues;
	
	/**
	 * An optional initial selection
	 */
	public String initialSelection;
	
	// Debugging support
	public String toString() {
		// Arrays.toString prints "null" for a missing array and uses each entry's own toString.
		return AuthUtils.formatMessage("%s: assistiveText(%s) initialSelection(%s) displayValues(%s)", getClass().getSimpleName(), 
				 assistiveText, initialSelection, Arrays.toString(displayValues));
	}
}
