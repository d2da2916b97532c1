/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.pelvaro.client.module;

abstract public class ModuleMarkerA {

}
