package com.pelvaro.graphics;

import app.geometry.Size;

/**
 * Builds the dirty-region trackers for the three render paths.
 */
public interface IRegionFactory {
    Region CreateRegionForGlH264(Size dimSize);

    Region CreateRegionForGlTwOverlays(Size dimSize);

    Region CreateRegionForNonGl(Size dimSize);
}
