/*
 * Declares no members; implementing it adds no methods or behavior.
 */
package com.pelvaro.hdx.client.util;

public interface Marker
{

}
