/*
 * Supplies an Object on demand through a single no-argument get method.
 */
package com.pelvaro.hdx.client.util;

public interface ObjectSupplier
{
    Object get();
    
}
