package com.pelvaro.auth.genericforms;

import java.io.Serializable;

/**
 * 
 * The base of a requirement's input control.
 *
 */

public abstract class GenericFormsInput implements Serializable
{
	/**
	 * Text that describes the input, for accessibility; may be empty.
	 */
	public String assistiveText;
}
