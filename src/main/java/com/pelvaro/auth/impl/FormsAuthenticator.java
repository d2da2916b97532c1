/*
 * Handles a token request by posting the RequestTokenRequest XML to the start URL and passing the
 * reply to CommonFormsAuth, which carries the forms exchange through to a request-token response
 * that is parsed and returned. The context supplies the callback, cancellation check, requirement
 * headers and token headers. Any failure becomes an AuthManException that is reported to the
 * callback's onError and rethrown. On every exit both responses are consumed, onCancel is called
 * and the duration is logged.
 */
package com.pelvaro.auth.impl;

import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;
import citrix.auth.api.AuthManCallback;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class FormsAuthenticator implements TokenRequestHandler {
  private final String baseUrl;
  private final InternalRequestParams context;

  /* package */ FormsAuthenticator(String baseUrl, InternalRequestParams context) {
    this.baseUrl = baseUrl;
    this.context = context;
  }

  @Override
  public RequestTokenResponse2 handleRequest(AMUrl startUrl, RequestTokenRequest requestToken, AgSession session) throws AuthManException {
    DurationLogger durationLogger = new DurationLogger("FormsAuthenticator::authenticate");
    AuthUtils.logTrace("FormsAuthenticator.authenticate");
    // Created once and shared with CommonFormsAuth, so both report through the same callback.
    final AuthManCallback callback = context.createAuthParams();

    HttpResponse httpResponse = null;
    HttpResponse urlRedirectResponse = null;

    try {
      // Checked before any network work, so a cancelled context sends nothing.
      context.throwIfCancelled();
      callback.onComplete();

      HttpPost httpPost = new HttpPost(startUrl.getUri());

      httpPost.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
      httpPost.setHeader(new BasicHeader("Accept", "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.requesttokenresponse+xml"));
      
      // The same requirement headers are applied to this post and also handed to CommonFormsAuth.
      List headerList = context.getContext().getRequirementHeaders();
      HttpUtils.applyHeaderList(httpPost, headerList);
      
      httpPost.setHeader(HttpUtils.createLanguageHeader());
      httpPost.setEntity(HttpUtils.serializeXmlEntity(requestToken));

      // Token headers are applied after the language header and body are set.
      HttpUtils.applyHeaders(context.getTokenMap(), httpPost);
      String msg = AuthUtils.formatMessage("IOException during FormsAuthenticator.authenticate startUrl='%s'", startUrl);
      // The message is built before the call so it carries the start URL for the IOException case.
      urlRedirectResponse = ProxyAwareHttpClient.executeRequest(context, httpPost, msg);

      CommonFormsAuth helper = new CommonFormsAuth(this.baseUrl, context, callback, headerList);
      // The content type tells the helper which reply ends the exchange; its response body is then
      // parsed as XML.
      httpResponse = helper.execute(startUrl, urlRedirectResponse, "application/vnd.citrix.requesttokenresponse+xml");
      RequestTokenResponse2 requestTokenResponse = RequestTokenResponse2.parse(XmlParser.parseXmlResponse(httpResponse));
      return requestTokenResponse;
    }
    catch (AuthManException ex) {
      // An AuthManException keeps its original type and only gains the start URL as extra info.
      ex.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
      callback.onError(ex);
      throw ex;
    }
    catch(Throwable ex) {
      // Any other throwable, including runtime errors, becomes a system error that carries it as
      // its cause.
      AuthManException authEx = AuthManException.systemError(ex,"During FormsAuthenticator.authenticate");
      authEx.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
      callback.onError(authEx);
      throw authEx;
    }
    finally {
      // Either response may still be null here if an earlier step failed before receiving it.
      HttpUtils.consumeEntity(urlRedirectResponse);
      HttpUtils.consumeEntity(httpResponse);
      callback.onCancel();
      durationLogger.logDuration();
    }
  }
}
