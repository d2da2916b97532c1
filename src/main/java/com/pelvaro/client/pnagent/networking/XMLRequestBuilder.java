/*
 * Builds XML request bodies as plain strings for application enumeration, application launch,
 * password change and delivery services logout. Each builder appends fixed markup into a
 * StringBuilder and splices in the caller's values with String.format. User names, domains,
 * resource names, client names and client addresses go through escapeXml first.
 */
package com.pelvaro.client.pnagent.networking;

import com.pelvaro.client.gui.ReceiverConfigManager;

public class XMLRequestBuilder 
{
	/**
	 * Initial StringBuilder capacity only; a longer request simply makes the builder grow.
	 */
	private final static int StringBuilderAllocationSize = 512;

	// Escapes XML special characters so user-supplied values cannot alter the request structure
	private static String escapeXml(String value)
	{
		// Returns null for null input, and String.format then writes the text null into the
		// element.
		if(value == null)
		{
			return null;
		}
		// The ampersand is replaced first so that the entities added by later replacements are not
		// escaped again: a<b&c becomes a&lt;b&amp;c, whereas replacing it last would turn &lt;
		// into &amp;lt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String buildRequestForAppEnumEx(String userName, String encryptedPassword, String domain)
	{
		StringBuilder body = new StringBuilder(StringBuilderAllocationSize);

		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		body.append("<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\n");
		body.append("<NFuseProtocol version=\"5.1\">\n");
		body.append("  <RequestAppData>\n");
		body.append("    <Scope traverse=\"subtree\"/>\n");
		body.append("    <DesiredDetails>all</DesiredDetails>\n");
		// Icon data is requested at sizes 48, 32 and 16, in that order.
		body.append("    <DesiredIconData size=\"48\"/>\n");
		body.append("    <DesiredIconData size=\"32\"/>\n");
		body.append("    <DesiredIconData size=\"16\"/>\n");
		body.append("    <DesiredDetails>icon</DesiredDetails>\n");
		body.append("    <ServerType>all</ServerType>\n");
		body.append("    <ClientType>ica30</ClientType>\n");
		body.append("    <ClientType>content</ClientType>\n");

		body.append("    <Credentials>\n");
		// %1s sets a minimum width of one, so a non-empty value is written unchanged and an empty
		// one becomes a single space.
		body.append(String.format("      <UserName>%1s</UserName>\n", escapeXml(userName)));
		body.append(String.format("      <Password encoding=\"ctx1\">%1s</Password>\n", encryptedPassword));
		body.append(String.format("      <Domain type=\"NT\">%1s</Domain>\n", escapeXml(domain)));
		body.append("    </Credentials>\n");

		body.append("  </RequestAppData>");
		body.append("</NFuseProtocol>");

		return body.toString();
	}

	public static String buildRequestForAppLaunchEx(String resourceName, String userName, String encryptedPassword, String domain, String clientName, String clientAddress)
	{
		String resourceName1 = escapeXml(resourceName);
		StringBuilder body = new StringBuilder(StringBuilderAllocationSize);

		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		body.append("<!DOCTYPE PNAgentResourceRequest SYSTEM \"NFuse.dtd\">\n");
		body.append("<PNAgentResourceRequest>\n");
		body.append("  ").append(String.format("<Resource>%1s</Resource>\n", resourceName1));
		body.append("  ").append(String.format("<ClientName>%1s</ClientName>\n", escapeXml(clientName)));
		body.append("  ").append(String.format("<ClientAddress>%1s</ClientAddress>\n", escapeXml(clientAddress)));

		body.append("  <Credentials>\n");
		body.append(String.format("      <UserName>%1s</UserName>\n", escapeXml(userName)));
		body.append(String.format("      <Password encoding=\"ctx1\">%1s</Password>\n", encryptedPassword));
		body.append(String.format("      <Domain type=\"NT\">%1s</Domain>\n", escapeXml(domain)));
		body.append("  </Credentials>\n");

		// The logon method is always sent as prompt, whatever credentials are given.
		body.append("  <LogonMethod>prompt</LogonMethod>\n");

		// Evaluated on every call, so a change to the seamless display setting affects the next
		// request built; when it is false, the ICA_Options element is left out entirely.
		if(ReceiverConfigManager.getConfig().GetSeamlessDisplaySize())
		{
			body.append("  <ICA_Options>\n");
			body.append("    <DisplaySize>\n");
			body.append("      <Value>\n");
			body.append("        <Mode>seamless</Mode>\n");
			body.append("      </Value>\n");
			body.append("    </DisplaySize>\n");
			body.append("  </ICA_Options>\n");
		}

		body.append("</PNAgentResourceRequest>\n");
		return body.toString();
	}

	public static String buildPasswordChangeRequest(String username, String domain, String oldPasswordEncrypted, String newPasswordEncrypted)
	{	
		StringBuilder body = new StringBuilder(StringBuilderAllocationSize); 

		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		// Unlike the other requests, this one has no DOCTYPE line and uses the AdminProtocol root.
		body.append("<AdminProtocol version=\"1.2\">\n");
		body.append("  <RequestChangePassword>\n");
		body.append(String.format("    <UserName>%1s</UserName>\n", escapeXml(username)));
		body.append(String.format("    <Domain type=\"NT\">%1s</Domain>\n", escapeXml(domain)));
		body.append(String.format("    <OldPassword>%1s</OldPassword>\n", oldPasswordEncrypted));
		body.append(String.format("    <NewPassword>%1s</NewPassword>\n", newPasswordEncrypted));
		body.append("  </RequestChangePassword>\n");
		body.append( "</AdminProtocol>");

		return body.toString();
	}

	public static String buildRequestForDeliveryServicesLogout(String token)
	{
		StringBuilder body = new StringBuilder(StringBuilderAllocationSize);

		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		body.append("<destroytoken xmlns=\"http://pelvaro.com/delivery-services/1-0/auth/destroytoken\">\n");
		// The token becomes the only child of destroytoken, within that element's default
		// namespace.
		body.append(String.format("    <token>%1s</token>\n", token));
		body.append("</destroytoken>");
		
		return body.toString();
	}

}
