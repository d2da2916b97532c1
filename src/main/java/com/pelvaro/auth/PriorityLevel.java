package com.pelvaro.auth;

/**
 * The priority of a request in the logon queue.
 */
public enum PriorityLevel
{
    Normal,
    High
}
