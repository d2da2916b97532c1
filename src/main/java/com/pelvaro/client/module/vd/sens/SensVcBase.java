/*
 * Empty abstract class with no fields or methods.
 */
package com.pelvaro.client.module.vd.sens;

abstract public class SensVcBase
{
}
