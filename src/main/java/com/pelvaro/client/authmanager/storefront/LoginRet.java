/*
 * Mutable result of an ExplicitAuthenticator call: Authenticate sets PrimaryToken when a token
 * arrives, or parser when a form arrives, and ProtocolState records which of the two happened.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.util.Map;

class LoginRet extends DeliveryServicesResult
{
public AsyncTaskStatus result;
public GenericFormsParser parser;
public Map<String, String> postParams;
public RequestTokenResponse PrimaryToken;
public RequestTokenResponse SecondaryToken;
public ActionType loginAction;
public ExplicitState ProtocolState;

/**
 * A fresh result describes a Login whose state is UnInitialised until Authenticate sets it; every
 * other field starts null.
 */
public LoginRet()
{
    this.loginAction = ActionType.Login;
    this.ProtocolState = ExplicitState.UnInitialised;
}
}
