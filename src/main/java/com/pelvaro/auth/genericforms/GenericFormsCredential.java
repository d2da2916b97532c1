package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * Raw credentials gathered from the end user.
 *
 */

public class GenericFormsCredential implements Serializable 
{
	/**
	 * Subclasses declare their own serialVersionUID, but this base form must stay fixed too.
	 */
	public static final long serialVersionUID = 5627963199687142460L;
	
	/**
	 * Identifier of the input from which this data came.
	 */
	public String id;
	
	/**
	 * Type of credential.
	 */
	public String type;
	
	/**
	 * Identifier under which this credential is saved and restored.
	 */
	public String saveId;
	
	// Debugging support
	public String toString() {
		// Only identifying fields are printed; subclasses add their payload fields.
		return AuthUtils.formatMessage("%s: id(%s) type(%s) saveId(%s)", getClass().getSimpleName(), 
				 id,type, saveId);
	}
}
