package com.pelvaro.auth;

/**
 * Which gateway-basic protocol the protocol selector puts first: the one that sends the password or the one that
 * does not.
 */
public enum CitrixAGBasicPreference
{
    PreferCitrixAGBasicNoPassword,
    PreferCitrixAGBasicWithPassword
}
