package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * A check box input.
 *
 */

public class GenericFormsCheckBoxInput extends GenericFormsInput implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = -1295555525307051715L;

	/**
	 * The value indicating the initial state of this check box.
	 */
	public boolean initialValue;
	
	// Debugging support
	public String toString() {
		// A boolean is formatted as "true" or "false".
		return AuthUtils.formatMessage("%s: assistiveText(%s) initialValue(%s)", getClass().getSimpleName(), 
				 assistiveText, initialValue);
	}
}
