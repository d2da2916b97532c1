/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.pelvaro.hdx.client;

public abstract class HdxClientBase {
}
