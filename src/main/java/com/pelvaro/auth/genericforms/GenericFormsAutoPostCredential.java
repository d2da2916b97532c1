package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * A credential carrying a value to be posted automatically.
 *
 */

public class GenericFormsAutoPostCredential   extends GenericFormsCredential implements Serializable
{
	/**
	 * Must stay fixed so serialized credentials, including the value field, can be read back.
	 */
	public static final long serialVersionUID = -4762538350079789964L;

	/**
	 * Opaque data to be posted.
	 */
	public String value;
	
	// Debugging support
	public String toString() {
		// The value is included in the debug string, so it appears wherever this object is logged.
		return AuthUtils.formatMessage("%s: id(%s) type(%s) saveId(%s) value(%s)", getClass().getSimpleName(), 
				 id, type, saveId, value);
	}
}
