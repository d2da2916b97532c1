package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * This element represents a button associated with a field
 * 
 */

public class GenericFormsButtonInput   extends GenericFormsInput implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = 304445956770630050L;
	
	/**
	 * The button value.
	 */
	public String buton;
	
	// Debugging support
	public String toString() {
		// Field name "buton" is used as it stands; renaming it would change the serialized form.
		return AuthUtils.formatMessage("%s: assistiveText(%s) buton(%s)", getClass().getSimpleName(), 
				 assistiveText, buton);
	}
}
