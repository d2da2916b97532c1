/*
 * Holds one gateway from a service record, turning the attribute text the parser read into an
 * edition number, an auth number, a rewrite mode and a URL. Text is matched case-sensitively
 * against the ServiceRecordParser constants.
 */
package com.pelvaro.client.deliveryservices.servicerecord.parser;

import com.pelvaro.client.UrlRewriter.UrlRewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class GatewayInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean bDefault;
	public URL location;
	/**
	 * These defaults stay in place when the edition or auth text matches no known constant:
	 * edition 2, as for Enterprise, and auth 3, as for DomainAndRSA.
	 */
	public int edition = 2;
	public int auth = 3;
	public UrlRewriter.UrlRewriteMode rewriteMode;

	public GatewayInfo(String name, boolean bDefault, String edition, String authSetup, String rewriteMode, String locationUrl) throws MalformedURLException
	{
		this.name = name;
		this.bDefault = bDefault;
		location = new URL(locationUrl);

		if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_ENTERPRISE))
			this.edition = 2;
		else if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_ADVANCED))
			this.edition = 1;
		else if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_STANDARD))
			this.edition = 0;

		// SMS maps to 1, the same number as Domain, so the two cannot be told apart afterwards.
		if (authSetup.equals(ServiceRecordParser.GATEWAY_AUTH_DOMAIN))
			this.auth = 1;
		else if (authSetup.equals(ServiceRecordParser.GATEWAY_AUTH_RSA))
			this.auth = 2;
		else if (authSetup.equals(ServiceRecordParser.GATEWAY_AUTH_RSADOMAIN))
			this.auth = 3;
		else if (authSetup.equals(ServiceRecordParser.GATEWAY_AUTH_SMS))
			this.auth = 1;

		// Unrecognised text leaves rewriteMode null.
		if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_ENTCVPN))
			this.rewriteMode = UrlRewriter.UrlRewriteMode.EntCvpn;
		else if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_SG))
			this.rewriteMode = UrlRewriter.UrlRewriteMode.SG;
		else if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_NONE))
			this.rewriteMode = UrlRewriter.UrlRewriteMode.NoRewrite;
	}

	/**
	 * Compares name, location, edition, auth and rewriteMode but not bDefault, so the same gateway
	 * counts as equal whether or not it is marked default.
	 */
	public boolean equals(Object gateway)
	{
		boolean bEquals = false;

		if (gateway instanceof GatewayInfo && name.equals(((GatewayInfo) gateway).name) && location.equals(((GatewayInfo) gateway).location)
				&& edition == ((GatewayInfo) gateway).edition && auth == ((GatewayInfo) gateway).auth && rewriteMode == ((GatewayInfo) gateway).rewriteMode)
		{
			bEquals = true;
		}

		return bEquals;
	}
}
