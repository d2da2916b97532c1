/*
 * Maps one Object to another through a single apply method.
 */
package com.pelvaro.hdx.client.util;

public interface Transformer2 {

    Object apply(Object o);
    
}
