/*
 * A display and value pair from the base class plus a flag marking whether it is chosen, held in
 * arrays by the multi-select combo box input.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

public class GenericFormsDisplayValueSelect   extends GenericFormsDisplayValue implements Serializable
{
	
	public static final long serialVersionUID = 5788592424950309610L;

	/**
	 * Indicates whether this displayValue is selected.
	 */
	public boolean select;
	
	// Debugging support
	public String toString() {
		return AuthUtils.formatMessage("%s: display(%s) value(%s) select(%s)", getClass().getSimpleName(), 
				 display, value, select);
	}
}
