/*
 * Mutable holder that records whether an access gateway is in use, together with that gateway, its
 * type, auth mode and auth result.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.accessgateway.AccessGateway;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;

public class AccessGatewayInformation
{
	public boolean				m_bUsingAccessGateway	= false;

	public AccessGateway		m_gateway;
	public int					m_agType;
	public int					m_agAuthMode;
	public AgAuthResult			m_authResult;

}
