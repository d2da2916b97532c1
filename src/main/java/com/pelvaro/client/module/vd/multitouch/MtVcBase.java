/*
 * Empty abstract base type that declares no members.
 */
package com.pelvaro.client.module.vd.multitouch;

public abstract class MtVcBase
{
}
