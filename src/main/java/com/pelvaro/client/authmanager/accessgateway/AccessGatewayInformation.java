/*
 * Plain record that pairs a gateway's type and auth mode with its gateway object and auth result.
 * toString prints the type, the mode, the gateway address and the config path, and writes null for
 * the last two when no gateway is set. The type starts as GATEWAY_TYPE_UNUSED.
 */
package com.pelvaro.client.authmanager.accessgateway;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;

public class AccessGatewayInformation {
	public int m_agType = AccessGatewaySupport.GATEWAY_TYPE_UNUSED;
	public int m_agAuthMode;
	public AccessGateway m_gateway;
	public AgAuthResult m_authResult;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" agType =").append(m_agType)
				.append(", agAuthMode =").append(m_agAuthMode)
				.append(", ag Address =")
				.append(m_gateway != null ? m_gateway.m_address : m_gateway)
				.append(", userConfigXmlPath = ")
				.append(m_gateway != null ? m_gateway.m_userConfigXmlPath : m_gateway)
		        .append(";");

		return sb.toString();
	}
}
