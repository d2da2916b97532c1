/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.pelvaro.client.module;

public abstract class ModuleMarkerC {

}
