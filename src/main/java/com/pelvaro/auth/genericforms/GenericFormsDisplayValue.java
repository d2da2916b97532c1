package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * DisplayValue is string pairs with a display value and a corresponding transmittable value.
 * 
 *
 */

public class GenericFormsDisplayValue implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = -878414106243376724L;

	/**
	 * What the end user sees or specifies in a drop-down list.
	 */
	public String display;
	
	/**
	 * The equivalent posted value that corresponds to the display value.
	 */
	public String value;
	
	// Debugging support
	public String toString() {
		// Prints both the display text and the posted value, so one can be matched to the other in
		// logs.
		return AuthUtils.formatMessage("%s: display(%s) value(%s)", getClass().getSimpleName(), 
				 display, value);
	}
}
