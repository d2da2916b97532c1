/*
 * Declares an empty abstract base type that has no members or behavior of its own.
 */
package com.pelvaro.hdx.client;

public abstract class AbstractSession
{
}
