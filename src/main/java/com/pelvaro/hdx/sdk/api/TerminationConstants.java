package com.pelvaro.hdx.sdk.api;

/**
 * Marker of the SDK's termination API, implemented by the classes that hand a session's
 * termination code back to the caller.
 */
public interface TerminationConstants
{
}
