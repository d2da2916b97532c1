package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * An input that accepts text information
 * 
 *
 */

public class GenericFormsTextInput   extends GenericFormsInput implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = 2788643089946460535L;

	/**
	 * If set, indicates that characters of this field must not be displayed as they are typed.
	 */
	public boolean bSecret;
	
	/**
	 * If set, indicates that the value cannot be changed.
	 */
	public boolean bReadOnly;
	
	/**
	 * The initial value of the input.
	 */
	public String initialValue;
	
	/**
	 * The constraint encoded value
	 */
	public String constraint;
	
	// Debugging support
	public String toString() {
		// The initial value is printed even for secret fields, so it appears in debug logs.
		return AuthUtils.formatMessage("%s: assistiveText(%s) bSecret(%s) bReadOnly(%s) initialValue(%s) constraint(%s)", getClass().getSimpleName(), 
				 assistiveText, bSecret, bReadOnly, initialValue, constraint);
	}

}
