package com.pelvaro.auth.impl;

import android.text.TextUtils;

public class AuthResponseBuilder {
	/**
	 * Format slots in order: escaped result, optional CancelButtonText element, optional Timeout
	 * element, raw requirements XML; optional slots are empty strings when absent.
	 */
	private static final String AUTH_RESPONSE_TEMPLATE =
		"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
		"<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">" +
		"<Status>success</Status>" +
		"<Result>%s</Result>" +
		"<StateContext />" +
		"<AuthenticationRequirements>" +
		"<PostBack>/dummy</PostBack>" +
		"%s" +  // CancelButtonText
		"%s" +  // Timeout
		"<Requirements>" +
		"%s" +  // Requirements
		"</Requirements>" +
		"</AuthenticationRequirements>" +
		"</AuthenticateResponse>";
	
	/**
	 * Returns XML for button requirement.
	 * @param id   Button identifier
	 * @param text Button text is shown on the button
	 * @return XML string
	 */
	public static String buttonRequirement(String id, String text) {
		// Both id and text are escaped, so callers pass plain text, not markup.
		return AuthUtils.formatMessage(
			"<Requirement>" +
			"<Credential><ID>%s</ID><Type>none</Type></Credential>" +
			"<Label><Type/></Label>" + 
			"<Input><Button>%s</Button></Input>" +
			"</Requirement>",    		
			AuthUtils.escapeXml(id),
			AuthUtils.escapeXml(text));
	}
	
	/**
	 * Builds the final XML response to pass back to client.
	 * @param result Final result indicating success or otherwise
	 * @param cancelButtonText Non-empty string causes a cancel button to be displayed with this text
	 * @param requirements XML fragment describing login requirement
	 * @return XML string
	 */
	public static String buildResponse(String result, String cancelButtonText, String requirements) {
		// A timeout of 0 means no Timeout element is emitted.
		return buildResponseWithOptions(result, cancelButtonText, requirements, 0);
	}
	
	/**
	 * Builds the final XML response to pass back to client.
	 * @param result Final result indicating success or otherwise
	 * @param cancelButtonText Non-empty string causes a cancel button to be displayed with this text
	 * @param requirements XML fragment describing login requirement
	 * @param timeoutInSeconds Positive value indicates the timeout in seconds
	 * @return XML string
	 */
	public static String buildResponseWithOptions(String result, String cancelButtonText, String requirements, int timeoutInSeconds) {
		String cancelText = "";
		// Null or empty text omits the element entirely rather than emitting an empty tag.
		if (!TextUtils.isEmpty(cancelButtonText))
			cancelText = "<CancelButtonText>" + AuthUtils.escapeXml(cancelButtonText) + "</CancelButtonText>";

		String timeout = "";
		// Zero or negative timeouts are dropped; for example 30 yields "<Timeout>30</Timeout>".
		if (timeoutInSeconds > 0)
			timeout = AuthUtils.formatMessage("<Timeout>%s</Timeout>", timeoutInSeconds);
		
		// requirements is inserted unescaped because it is already XML built by the requirement
		// helpers; caller strings must go through those helpers or be escaped first.
		return AuthUtils.formatMessage(
			AUTH_RESPONSE_TEMPLATE,
			AuthUtils.escapeXml(result),
			cancelText,
			timeout,
			requirements);
	}
	
	/**
	 * Returns XML for heading.
	 * @param text Text to show as heading
	 * @return XML string
	 */
	public static String headingRequirement(String text) {
		return textLabelRequirement("heading", text);
	}
	
	/**
	 * Returns XML for text label.
	 * @param labelType Type of text label, such as "heading"
	 * @param text Text to show
	 * @return XML string
	 */
	public static String textLabelRequirement(String labelType, String text) {
		return AuthUtils.formatMessage(
			"<Requirement><Credential><Type>none</Type></Credential>" +
			"<Label><Text>%s</Text><Type>%s</Type></Label>" +
			"<Input /></Requirement>",
			AuthUtils.escapeXml(text),
			AuthUtils.escapeXml(labelType));
	}
	
	/**
	 * Returns XML for one-time passcode requirement.
	 * @param id    OTP input that the user is expected to provide
	 * @param label Displayed to the user to hint what to input in the password field
	 * @return XML string
	 */
	public static String passcodeRequirement(String id, String label) {
		return AuthUtils.formatMessage(
			"<Requirement><Credential><ID>%s</ID><Type>passcode</Type></Credential>" +
			"<Label><Text>%s</Text><Type>plain</Type></Label>" +
			"<Input><Text><Secret>true</Secret></Text></Input></Requirement>",
			AuthUtils.escapeXml(id),
			AuthUtils.escapeXml(label));    		
	}
	
	/**
	 * Returns XML for password requirement.
	 * @param id    Password input that the user is expected to provide
	 * @param label Displayed to the user to hint what to input in the password field
	 * @return XML string
	 */
	public static String passwordRequirement(String id, String label) {
		// Identical to passcodeRequirement except the credential Type, which tells the client what
		// kind of secret this is.
		return AuthUtils.formatMessage(
			"<Requirement><Credential><ID>%s</ID><Type>password</Type></Credential>" +
			"<Label><Text>%s</Text><Type>plain</Type></Label>" +
			"<Input><Text><Secret>true</Secret></Text></Input></Requirement>",
			AuthUtils.escapeXml(id),
			AuthUtils.escapeXml(label));    		
	}
	
	/**
	 * Returns XML for text credential requirement.
	 * @param id    TextCredential input that the user is expected to provide
	 * @param label Displayed to the user to hint what to input in the TextCredential field
	 * @return XML string
	 */
	public static String textCredentialRequirement(String id, String label) {
		// Text credentials are also rendered as secret input fields.
		return AuthUtils.formatMessage(
			"<Requirement><Credential><ID>%s</ID><Type>textcredential</Type></Credential>" +
			"<Label><Text>%s</Text><Type>plain</Type></Label>" +
			"<Input><Text><Secret>true</Secret></Text></Input></Requirement>",
			AuthUtils.escapeXml(id),
			AuthUtils.escapeXml(label));    		
	}

	/**
	 * Returns XML for username requirement.
	 * @param id    Username input that the user is expected to provide
	 * @param label Displayed to the user to hint what to input in the username field
	 * @param initialValue Initial value to use for username
	 * @param readOnly If set to true, the user is not allowed to modify the initialValue
	 * @return XML string
	 */
	public static String usernameRequirement(String id, String label, String initialValue, boolean readOnly) {
		// readOnly is written as the literal "true" or "false"; initialValue is escaped like the
		// other fields.
		return AuthUtils.formatMessage(
			"<Requirement><Credential><ID>%s</ID><Type>username</Type></Credential>" +
			"<Label><Text>%s</Text><Type>plain</Type></Label>" +
			"<Input><Text><InitialValue>%s</InitialValue><ReadOnly>%s</ReadOnly></Text></Input></Requirement>",
			AuthUtils.escapeXml(id),
			AuthUtils.escapeXml(label),
			AuthUtils.escapeXml(initialValue),
			readOnly ? "true" : "false");    		
	}
}
