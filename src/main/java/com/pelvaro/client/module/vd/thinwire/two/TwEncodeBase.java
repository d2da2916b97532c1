/*
 * An empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.pelvaro.client.module.vd.thinwire.two;

public abstract class TwEncodeBase
{
}
