package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * An input that lets the user select a single item out of a list of items
 *
 */

public class GenericFormsRadioButtonInput   extends GenericFormsInput implements Serializable
{

	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = 8328800184343453334L;

	/**
	 * Array of possible display values for display as a radio button.
	 */
	public GenericFormsDisplayValue[] displayValues;
	
	/**
	 * An optional initial selection
	 */
	public String initialSelection;
	
	// Debugging support
	public String toString() {
		// Arrays.toString prints "null" when no display values were given.
		return AuthUtils.formatMessage("%s: assistiveText(%s) initialSelection(%s) displayValues(%s)", getClass().getSimpleName(), 
				 assistiveText, initialSelection, Arrays.toString(displayValues));
	}
	
}
