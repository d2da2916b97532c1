package com.pelvaro.auth.impl;

/**
 * How a gateway session carries the traffic: through the full VPN, or as a secure gateway for sessions only.
 */
public enum GatewayProxyMode
{
    ENTCVPN,
    SG
}
