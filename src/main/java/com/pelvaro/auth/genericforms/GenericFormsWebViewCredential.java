package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * A credential gathered through a web view session.
 *
 */

public class GenericFormsWebViewCredential   extends GenericFormsCredential implements Serializable
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = -3899750556485671878L;

	/**
	 * The URL of the first page visited to initiate the session.
	 */
	public String startUrl;
	
	/**
	 * The POST data used with the request to initiate the session.
	 */
	public String postData;
	
	// Debugging support
	public String toString() {
		// postData is left out of the debug string; only the start URL is shown.
		return AuthUtils.formatMessage("%s: id(%s) type(%s) saveId(%s), startUrl(%s)", getClass().getSimpleName(), 
				 id,type,saveId, startUrl);
	}
}
