/*
 * Empty abstract base type; it declares no members or behavior of its own.
 */
package com.pelvaro.client.module.vd.mobilevc;

public abstract class ViewportBase {
}
