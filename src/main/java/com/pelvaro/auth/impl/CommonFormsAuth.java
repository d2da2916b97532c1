/*
 * Drives a forms login exchange as a loop over HTTP responses. A 200 response either has a
 * terminal content type the caller asked for, which ends the loop, or carries an
 * authenticate-response form. That form is parsed, checked for status and result, and answered by
 * posting the collected credentials, and the reply feeds the next pass. The fields carry the loop
 * state between passes: current response, form and URL, the finished flag and the iteration count.
 * execute must be the entry point, since it sets the URL, terminal types and first response that
 * the other methods read.
 */
package com.pelvaro.auth.impl;

import auth.response.RequirementUtils;
import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsAutoPostCredential;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class CommonFormsAuth {

	/**
	 * Enforced only when the protocol is ExplicitForms; other protocols loop until they finish,
	 * are cancelled or fail.
	 */
	private final int maxIterations = 10;

	private ChimeraFormHandler formHandler;
	private ChimeraForm form;
	
	/**
	 * Set only by markFinished; it ends the loop in execute and keeps the final response from
	 * being consumed.
	 */
	private boolean finished = false;
		
	private final List<Header> extraHeaders;
	/**
	 * The response awaiting processing; each post replaces it, clearResponse empties it, and
	 * execute returns it at the end.
	 */
	private HttpResponse response;
	private int iterations = 0;
	private final String protocol;

	private AMUrl url;
	/**
	 * Terminal content types supplied to execute; they are appended to the Accept header and
	 * matched against each response.
	 */
	private String extraAcceptTypes;
	private AuthManCallback callbacks;
	private InternalRequestParams store;

	public CommonFormsAuth(String fsProtocol,
			InternalRequestParams store,
			AuthManCallback callbacks,
            List<Header> extraHeadersToAdd) {

		this.protocol = fsProtocol;
		this.store = store;
		this.callbacks = callbacks;
		this.formHandler = new ChimeraFormHandler(this.callbacks);
		this.extraHeaders = extraHeadersToAdd;
	}

	/*
	 * Processes {@link credMap} to back fill auto post values. This allows the
	 * UI to receive expected values even if it is not presented with the form.
	 */
	private void addAutoPostValues(CredentialMap credMap) {
		GenericFormsRequirement[] requirements = form.getRequirements();
		for (GenericFormsRequirement req : requirements) {
			if (req.credential instanceof GenericFormsAutoPostCredential) {
				GenericFormsAutoPostCredential credential = (GenericFormsAutoPostCredential) req.credential;
				credMap.putValue(credential.id, credential.value);
			}
		}

	}

	private void clearResponse() {
		HttpUtils.consumeEntity(response);
		response = null;
	}

	/**
	 * Posts the initial value of each read-only text field. A requirement qualifies only if its id
	 * is non-empty, not already in the map, and its input is a GenericFormsTextInput marked
	 * read-only. Ids already set, for example by auto-post values, are left untouched.
	 */
	private void addReadOnlyValues( CredentialMap credMap ) {
		GenericFormsRequirement[] requirements = form.getRequirements();
		for(GenericFormsRequirement req : requirements) {
			String id = req.credential.id;
			if(id==null || id.length()<=0) continue;
			if(credMap.hasKey(req.credential.id)) continue;

			GenericFormsInput input = req.input;
			if(input==null || input instanceof GenericFormsTextInput==false) continue;
			GenericFormsTextInput textInput = (GenericFormsTextInput)input;
			if(textInput.bReadOnly==false) continue;

			String initialValue = textInput.initialValue;
			credMap.putValue(req.credential.id, initialValue);
		}
	}

	private void throwException(AuthManException ex ) throws AuthManException {
		throw ex;
	}

	/**
	 * Tells the form handler to submit its gathered credentials, then stops the loop.
	 */
	private void markFinished() {
		this.formHandler.submitCredentials();
		finished = true;
	}

	/**
	 * With extraAcceptTypes "text/html" the header becomes
	 * "application/vnd.citrix.authenticateresponse-1+xml, text/html"; a null or empty value leaves
	 * only the form type.
	 */
	private String buildAcceptHeader()
	{
		final String result;
		final String hc = "application/vnd.citrix.authenticateresponse-1+xml";
		if( TextUtils.isEmpty(this.extraAcceptTypes)) result = hc;
		else result = hc + ", " + this.extraAcceptTypes;
		return result;
	}

	/**
	 * Drops save-credentials flags and auto-post fields, which postForm fills itself, so only
	 * requirements that need user or web view input remain.
	 */
	private GenericFormsRequirement[] getPostRequirements()
	{
		List<GenericFormsRequirement> needed = new ArrayList<GenericFormsRequirement>();
		for(GenericFormsRequirement gfr : form.getRequirements()) {
			if("savecredentials".equals(gfr.credential.type)) continue;
			if(gfr.credential instanceof GenericFormsAutoPostCredential) continue;
			needed.add(gfr);
		}
		return needed.toArray(new GenericFormsRequirement[needed.size()]);
	}

	private void collectCredentials(CredentialMap credMap,
									GenericFormsRequirement[] requirements) throws AuthManException {

		GenericFormsRequirement[] toSubmit = RequirementUtils
				.withoutWebView(requirements);

		// When every requirement is a web view one, the forms callback is skipped entirely.
		if(toSubmit.length<=0) return;

		GenericFormsInfo fs = new GenericFormsInfo(toSubmit, this.form
				.getFormData().getPostBack(),false);
		CredentialMap submitted = this.callbacks.submitForms(fs);
		// Callback values are merged into the map that already holds the web view results.
		for (String key : submitted.getKeys()) {
			credMap.putValues(key, submitted.getValues(key));
		}
	}

	private List<String> getSaveCredentialIds() {
		List<String> needed = new ArrayList<String>();
		for(GenericFormsRequirement gfr : form.getRequirements()) {
			if("savecredentials".equals(gfr.credential.type)==false)
				continue;
			needed.add(gfr.credential.id);
		}
		return needed;
	}

	/**
	 * Finds all web view requirements and asks the callbacks for the result
	 * of each one.
	 */
	private void addWebViewValues(CredentialMap credMap,
                                  GenericFormsRequirement[] requirements) throws AuthManException {
		GenericFormsRequirement[] required = RequirementUtils
				.webViewOnly(requirements);

		// Each web view credential is resolved by a separate requestInput call, using its start
		// URL, its post data and the form's postback, and the result is stored under the
		// credential id.
		for (GenericFormsRequirement req : required) {
			GenericFormsWebViewCredential credential = (GenericFormsWebViewCredential) req.credential;
			String result = this.callbacks.requestInput(credential.startUrl,
                    credential.postData, this.form.getFormData().getPostBack());
			credMap.putValue(credential.id, result);
		}
	}

	private void handleHttp200()
	throws AuthManException
	{
		AuthUtils.logTrace("CommonFormsAuth.http200Received");

		// Checked before the content type test, since a terminal type other than the form type
		// would fail that test; the response is kept for execute to return.
		if(this.isTerminalResponse()) {
			AuthUtils.logTrace("Terminal mime type received.");
			this.markFinished();
			return;
		}

		if(HttpUtils.contentTypeMatches(response, "application/vnd.citrix.authenticateresponse-1+xml")==false)
			throw AuthManException.protocolError("Unexpected response content type %s",HttpUtils.getContentType(response));

		form = ChimeraForm.fromResponse(this.url, this.response);

		// The session reference doubles as a status string here. Expiry is raised before the
		// response is cleared, so execute's finally block consumes it.
		if(form.getSessionReference().equalsIgnoreCase("error-sessionid-expired")) {
		    this.throwException(AuthManException.sessionExpired("Session Expired."));
			return;
        }
		this.clearResponse();

		this.formHandler.processForm(form);

		// Any status other than success fails here; a license error has already thrown its own
		// exception inside processStatus.
		if (!this.processStatus()) {
			this.throwException(AuthManException.authServiceError(
					"A form was received with status %s",
					form.getSessionReference()));
			return;
		}

		switch (form.getResult()) {
		// Ends the loop with the response already cleared to null, so execute returns null on this
		// path, unlike the terminal-type path.
		case success:
			this.markFinished();
			break;
		// Both results need another round trip: requirements are gathered and posted, and the new
		// response drives the next pass.
		case update_credentials:
		case more_info:
			this.buildAndPostForm();
			break;
		case cancelled:
			this.throwException( AuthManException.protocolError("The server responded with a cancellation form when none was requested"));
			break;
		case fail:
			this.throwException( AuthManException.authServiceError(
					"The authentication server reported a problem during authentication; the message was: '%s'. While accessing '%s'.",
					form.getMessage(), form.getSourceUrl()));
			break;
		default:
			this.throwException(AuthManException.protocolError("The server sent a form with an unrecognized result"));
		}
	}

	private void postForm(CredentialMap credMap) throws AuthManException {
		AuthUtils.logTrace("CFormsSubProtocol::PostForm");
		// Save-credential checkboxes are posted as false before any other values are added.
		for (String key : this.getSaveCredentialIds())
			credMap.putValue(key, "false");

		this.addAutoPostValues(credMap);
		this.addReadOnlyValues(credMap);

		// The form's reference goes in as StateContext after the other values, and the form
		// handler then sees the complete map.
		credMap.putValue("StateContext", this.form.getReference());
		this.formHandler.collectCredentials(this.form, credMap);

		// The next form is parsed against this page URL.
		this.url = this.form.getPageUrl();

		HttpPost postAuthUrl = new HttpPost();
		postAuthUrl.setURI(this.url.getUri());
		postAuthUrl.setHeader(new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded"));
        postAuthUrl.setHeader(new BasicHeader("Accept",buildAcceptHeader()));
		postAuthUrl.setHeader(HttpUtils.createLanguageHeader());

		// The store's token map and any caller-supplied headers are applied on top of the fixed
		// headers.
		HttpUtils.applyHeaders( store.getTokenMap(), postAuthUrl);
		HttpUtils.applyHeaderList(postAuthUrl, extraHeaders);

		postAuthUrl.setEntity(credMap.toHttpEntity());

		// The new response is not processed here; the next pass of the loop in execute handles it.
		this.response = ProxyAwareHttpClient
				.executeRequest(this.store, postAuthUrl,
						"IOException during CommonFormsAuth while posting a form");
	}

	/**
	 * Gathers the values the current form requires and posts the form.
	 */
	private void buildAndPostForm() throws AuthManException {
		CredentialMap credMap = new CredentialMap();
		GenericFormsRequirement[] requirements = getPostRequirements();
		if (requirements.length > 0) {
			this.addWebViewValues(credMap, requirements);
			this.collectCredentials(credMap, requirements);
		}
		this.postForm(credMap);
	}

	@SneakyThrows
	private void processResponse() throws AuthManException {
		int status = this.response.getStatusLine().getStatusCode();

		// Only 200 is accepted; any other status fails with its code, so a 302 becomes "HTTP
		// response status 302".
		switch(status) {
		case HttpStatus.SC_OK: this.handleHttp200(); break;
		default:
			throw AuthManException.protocolError("HTTP response status %d",status);
		}
	}

	private boolean processStatus() throws AuthManException {
		AuthUtils.logTrace("processStatus");

		// The form's session reference is read as its status value.
		String status = form.getSessionReference();
		AuthUtils.logDebugFormatted("status=%s",status);
		
		if ("success".equals(status)) {
			return true;
		} else if ("error-license-error".equals(status)) {
            throw AuthManException.outOfLicenses();
		} else {
			AuthUtils.logDebugFormatted(
					"The server sent a form with status code '%s'. While accessing '%s'.",
					status,form.getSourceUrl());
		}
		return false;
	}

	private boolean isTerminalResponse() {
		// Without terminal types no response counts as terminal, so only a success form can finish
		// the loop.
		if(TextUtils.isEmpty(extraAcceptTypes)) return false;
		return HttpUtils.contentTypeMatches(response, extraAcceptTypes);
	}

	@SneakyThrows
	private void checkIterationLimit() {
		// Counted after each processed response. For ExplicitForms the 11th unfinished pass
		// throws, because iterations then exceeds 10; a pass that finishes never trips the limit.
		iterations++;
		if ("ExplicitForms".equals(this.protocol) && finished == false
				&& iterations > maxIterations)
			throw AuthManException.protocolError("The maximum number of form post-receive iterations has been exceeded: "
					+ maxIterations);
	}

	@SneakyThrows
	public HttpResponse execute(AMUrl pageUrl,
			HttpResponse startProtResponse,
			String terminalMimeTypes
	){
		try {
			this.url = pageUrl;
			this.extraAcceptTypes = terminalMimeTypes;
			this.response = startProtResponse;

			// Cancellation is checked before each response is processed.
			while (finished == false) {
				this.store.throwIfCancelled();
				this.processResponse();
				this.checkIterationLimit();
			}
			return this.response;
		} catch(AuthManException aae) {
			aae.addInfo("During CommonFormsAuth.execute; initial url='%s'",pageUrl);
			throw aae;
		} catch(Throwable t) {
			AuthManException aae = AuthManException.systemError(t,"CommonFormsAuth.execute caught Throwable.");
			aae.addInfo("During CommonFormsAuth.execute; initial url='%s'",pageUrl);
			throw aae;
		} finally {
			// The final response is left open for the caller; on any failure the pending response
			// is consumed here.
			if(!finished) clearResponse();
		}
	}

	public boolean requiresUserInput() {
		// AGForms always counts as needing input; for other protocols the answer comes from the
		// form handler's hasPassword.
		return this.protocol.equals("AGForms") || formHandler.hasPassword();
	}
}
