package com.pelvaro.auth.impl;

/**
 * The logon protocol a gateway session was made with.
 */
public enum AGAuthProtocolType
{
    Legacy,
    Forms
}
