/*
 * Declares an abstract class with no fields or methods, so it carries no behavior.
 */
package com.pelvaro.graphics;

public abstract class Dimensions
{
}
