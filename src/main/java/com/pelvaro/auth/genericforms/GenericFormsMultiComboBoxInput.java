package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * An input that lets the user select one or more items out of a list of displays.
 *
 */

public class GenericFormsMultiComboBoxInput   extends GenericFormsInput implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = -7403278726920050447L;

	/** 
	 * Array of selectable display values for this input element.
	 */
	public GenericFormsDisplayValueSelect[] displayValueSelects;
	
	// Debugging support
	public String toString() {
		// Each selectable entry prints its select flag through its own toString.
		return AuthUtils.formatMessage("%s: assistiveText(%s) displayValueSelects(%s)", getClass().getSimpleName(), 
				 assistiveText, Arrays.toString(displayValueSelects));
	}
	
}
