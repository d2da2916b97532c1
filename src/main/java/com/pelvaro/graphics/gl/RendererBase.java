/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.pelvaro.graphics.gl;

public abstract class RendererBase
{
}
