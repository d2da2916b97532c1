package com.pelvaro.auth;

import org.apache.http.client.methods.HttpRequestBase;

/** Interface to indicate that an object provides access to an underlying HttpRequestBase object. **/

public interface HttpRequestBaseProvider {

	/** Retrieves the underlying HttpRequestBase.**/
	HttpRequestBase getRequestBase() throws Exception;

}
