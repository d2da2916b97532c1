/*
 * Serializable base for gateway authentication results. It holds the task status, config XML path,
 * full-VPN flag, smartcard flag and a URL rewriter created with each result. Cookie storage
 * differs per subclass, which must implement clearing and listing cookies. The NSC_AAAC getter
 * returns null unless a subclass overrides it.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.Serializable;

public abstract class AgAuthResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//fields
	protected AsyncTaskStatus m_taskResult;
	protected String m_configXmlPath;
	protected boolean m_fullVpn;
	protected UrlRewriter m_urlRewriter = new UrlRewriter();				
	protected boolean m_bUseSmartcard = false;
	
	//methods that subclasses can choose to override
	public void setTaskResult(AsyncTaskStatus taskResult) { this.m_taskResult = taskResult; }
	public AsyncTaskStatus getTaskResult() { return this.m_taskResult; }
	
	public void setConfigXmlPath(String configXmlPath) { this.m_configXmlPath = configXmlPath; }
	public String getConfigXmlPath() { return this.m_configXmlPath; }
	
	public UrlRewriter getUrlRewriter() { return this.m_urlRewriter; }
	/**
	 * Changes the mode on this result's own rewriter instead of replacing it.
	 */
	public void setUrlRewriteMode(UrlRewriter.UrlRewriteMode urlRewriteMode) { this.m_urlRewriter.setUrlRewriteMode(urlRewriteMode); }
	
	public boolean vpnCapable() { return this.m_fullVpn; }
	public void setVpnCapable(boolean fullvpn) { this.m_fullVpn = fullvpn; }
	
	public String get_NSC_AAAC_Cookie(){ return null; }
	
	public void setSmartcardAuth(boolean bUseSmartcard) { m_bUseSmartcard = bUseSmartcard; }
	public boolean getSmartcardAuth() { return m_bUseSmartcard; }
	
	//methods that must be implemented
	public abstract void clearCookies();
	public abstract CookieKeyValuePair[] getCookies();
	
	// ToString override
	@Override
	public String toString()
	{
		// Requires setTaskResult to have been called first; with a null status, name() throws
		// NullPointerException.
		return new StringBuilder().append("AgAuthResult { taskResult=").append(this.m_taskResult.name())
											   .append(", configXmlPath=").append(this.m_configXmlPath)
											   .append(", fullVpn=").append(this.m_fullVpn ? "true" : "false")
											   .append(", useSmartcard=").append(m_bUseSmartcard ? "true" : "false")
											   .append(" }")
											   .toString();
	}
}
