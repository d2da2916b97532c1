package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.Region;

/**
 * The read side of a session frame buffer, as the renderers see it: the 32-bit pixels, the size
 * and the region drawn since the last read.
 */
public interface IReadFrameBuffer
{
	Region GetDirtyRegion();

	int[] getBasePixels();

	int getHeight();

	int getWidth();
}
