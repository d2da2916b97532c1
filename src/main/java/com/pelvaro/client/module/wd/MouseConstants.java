package com.pelvaro.client.module.wd;

/**
 * Marks the winstation driver as the holder of the mouse packet masks (MOUSE_MASK_PRESS,
 * MOUSE_MASK_RELEASE).
 */
public interface MouseConstants
{
}
