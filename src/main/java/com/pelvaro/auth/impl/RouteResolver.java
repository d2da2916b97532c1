/*
 * Declares lookup, confirmation and reset of a store's network route; AuthorizationDestroyer gets
 * one from its components' network state and treats a null route from getRoute as meaning the
 * token cannot be destroyed.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.CancellationToken;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;

public interface RouteResolver {

	public Route getRoute(StoreConfiguration store)
	throws BadArgumentException, FormatException, SystemException;

	public boolean confirmRoute(StoreConfiguration store, CancellationToken token)
	throws CancelledByUserException, SystemException;

	public void reset();
}
