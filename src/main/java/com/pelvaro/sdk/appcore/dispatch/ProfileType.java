/*
 * Management modes that a device can be classified into, as returned inside ProfileInfo.
 */
package com.pelvaro.sdk.appcore.dispatch;

/**
 * @exclude
 */
public enum ProfileType
{
    PERSONAL, WORK, DEVICE_OWNER, DEDICATED_DEVICE, LEGACY_DEVICE_ADMIN;
}
