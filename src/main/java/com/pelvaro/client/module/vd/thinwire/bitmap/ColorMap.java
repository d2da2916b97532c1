package com.pelvaro.client.module.vd.thinwire.bitmap;

/**
        a color map, support RGB 888 buffers (3 buffers, R,G,B, first RGB pixel is RBGRBG)
        and returning indexes appropriate to RFB pixel buffers.
        takes ARGB 8888 colors (0xFFrrggbb).
        8-bit and 5-bit RGB formats are supported, see RED_BITS, etc.
        uses error swiss collector.
        
		the lookup table is regenerated if lookupValid is set to false
*/

class ColorMap {

	/**
	 * controls the number of indices allocated to red intensity values
	 * legal values are 5 or 8
	 */
	private static final int RED_BITS = 2 * 2 + 1;

	/**
	 * number of index allocations to red
	 * based on RED_BITS - should be kept that way
	 */
	private static final int RED_INDICES = 1 << RED_BITS;

	/**
	 * affects which color promotions are used for index selections
	 * increase if RED_BITS is larger that 5
	 * 
	 * @see #RED_BITS
	 */
	private static final int RED_PROMOTE_SHIFT = (8 - RED_BITS);


	/**
	 * weighing for red when selecting best match color
	 */
	private static final int RED_WEIGHT = 2;

	/**
     controls the number of indices allocated to green intensity values
     legal values are 5 or 8
     
     8 bits activates colors in lookup table which are never used in this color map,
     thus increasing time to init this color map. could be optimized.

	 */
	private static final int GREEN_BITS = 2 * 2 + 1;

	/**
	 * number of index allocations to green
	 * based on GREEN_BITS - should be kept that way
	 */
	private static final int GREEN_INDICES = 1 << GREEN_BITS;

	/**
	 * affects which color promotions are used for index selections
	 * increase if GREEN_BITS is larger that 5
	 * 
	 * @see #GREEN_BITS
	 */
	private static final int GREEN_PROMOTE_SHIFT = (8 - GREEN_BITS);

	/**
	 * weighing for green when selecting best match color
	 */
	private static final int GREEN_WEIGHT = 4;


	/**
		controls the number of indices allocated to blue intensity values
		legal values are 5 or 8
		
		8 bits activates colors in lookup table which are never used in this color map,
		thus increasing time to init this color map. could be optimized.
	*/
	private static final int BLUE_BITS = 2 * 2 + 1;

	/**
	 * number of index allocations to blue
	 * based on BLUE_BITS - should be kept that way
	 */
	private static final int BLUE_INDICES = 1 << BLUE_BITS;

	/**
	 * affects which color promotions are used for index selections
	 * increase if BLUE_BITS is larger that 5
	 * 
	 * @see #BLUE_BITS
	 */
	private static final int BLUE_PROMOTE_SHIFT = (8 - BLUE_BITS);


	/**
	 * weighing for blue when selecting best match color
	 */
	private static final int BLUE_WEIGHT = 1;

	/**
	 * will lead to re-evaluation of any remainders when rebuilding a line
	 */
	private static final boolean ERROR_SPREADING = true;

	/**
	 * BYTE alloc, leave out a short add, make index comparisions a tad faster
	 */
	private final byte[] red, blue, green;


	/**
	 * become a windows-frentic RFB mapper
	 * -and will be done so at fair costs.
	 */
	public ColorMap(byte[] red, byte[] green, byte[] blue) {
		this.red = red;
		this.blue = blue;
		this.green = green;
	}

	// lookup table of 32k byte values (5 bits per component), built on first use
	private final byte[] colorLookup = new byte[32 * 32 * 32];

	// set once the lookup table has been built for this color map
	private boolean lookupValid = false;

	/**
	 * generate a lookup table for the color values present in this color map
	 */
	private void generateLookup(byte[] red, byte[] green, byte[] blue) {
		byte[] lookup = colorLookup;
		
		// Only as many palette entries as the shortest component array are considered.
		int colors = Math.min(red.length, Math.min(green.length, blue.length));

		// weighted 8bpp color components
		int[] colorWeights = new int[colors * 3];
		int rIdx = 0, gIdx = colors, bIdx = colors * 2;
		for (int i = 0; i < colors; i++) {
			// Weights are red 2, green 4, blue 1, so green differences count most in the distance.
			colorWeights[rIdx + i] = (red[i] & 0xFF) * RED_WEIGHT; 
			colorWeights[gIdx + i] = (green[i] & 0xFF) * GREEN_WEIGHT;
			colorWeights[bIdx + i] = (blue[i] & 0xFF) * BLUE_WEIGHT;
		}
		
		int lookupIndex = 0;
		// deltas are used for speedup, evaluation a certain row of the lookup based on weighted current color deltas once, 
		// for any loop one level deeper 
		int redVal[] = new int[colors];
		int greenVal[] = new int[colors];
		
		// note: 8-bit values *2, *4 due to RED_WEIGHT
		for (int r = 0; r < 8 * 2 * 32; r += 8 * RED_WEIGHT) {
			// compare the red values from the current color space with this red component
			for (int i = 0; i < colors; i++) {
				// Red and green squared distances are cached per palette entry, so the inner blue
				// loop only adds one term.
				int delta = r - colorWeights[i];
				redVal[i] = delta * delta;
			}
			for (int g = 0; g < 8 * 4 * 32; g += 8 * GREEN_WEIGHT) {
				// compare the green values from the current color space with this green component
				for (int i = 0; i < colors; i++) {
					int delta = g - colorWeights[gIdx + i];
					greenVal[i] = delta * delta;
				}
				for (int b = 0; b < 8 * BLUE_WEIGHT * 32; b += 8 * BLUE_WEIGHT) {
					// With an empty palette bestIdx stays -1, which is stored as byte 0xFF.
					int best = Integer.MAX_VALUE;
					int bestIdx = -1;
					for (int i = 0; i < colors; i++) {
						// for a single b value compare it with all blue values of the current color space
						int delta = b - colorWeights[bIdx + i];
						// the delta for the current color 
						delta = redVal[i] + greenVal[i] + delta * delta;
						if (delta < best) {
							best = delta;
							bestIdx = i;
						}
					}
					// Entries are stored red-major, then green, then blue, matching the index
					// built in getClosestColor.
					lookup[lookupIndex] = (byte)bestIdx;
					lookupIndex++;
				}
			}
		}
		
	}

	/**
	 * lookup for current color space
	 */
	private final byte getClosestColor(int red, int green, int blue) {

		// Each component keeps its top 5 bits: red 255, green 0, blue 8 gives index (31 << 10) |
		// (0 << 5) | 1 = 31745.
		return colorLookup[((red >> 3) << 10) | ((green >> 3) << 5) | (blue >> 3)];
	}


	/**
	 * fill in indexed buffer for the rgb + index buffer provided
	 */
	public void nearestMatch(int[] dib, byte[] index, int gpl, int sourceLines) {

		// The table is built once, on first use; later palette changes are not picked up while
		// lookupValid stays true.
		if (!lookupValid) {
			generateLookup(red, green, blue);
			lookupValid = true;
		}

		int ptr = 0;
		for (int skip = 0; skip < sourceLines; skip++) {
			// Error carried over resets at the start of every line, so dithering never spreads
			// across lines.
			int fill = 0;

			int accR = 0, accG = 0, accB = 0; // clear out accumulators

			// Each line is gpl pixels and ptr never skips, so dib and index must hold at least gpl
			// times sourceLines entries.
			while (fill < gpl) {

				int argb = dib[ptr];

				// The error left by the previous pixel is added before clamping, so the sum may
				// fall outside 0 to 255.
				int r = ((argb >> 16) & 255) + accR;
				int g = ((argb >> 8) & 255) + accG;
				int b = (argb & 255) + accB;

				// range check
				if (r < 0) {
					r = 0;
				} else if (r > 255) {
					r = 255;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 255) {
					g = 255;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 255) {
					b = 255;
				}

				int i = getClosestColor(r, g, b);

				// fill in color
				index[ptr] = (byte) (i);
				
				
				if (ERROR_SPREADING) {
					// determine error between multpliers
					accR = r - (red[i&0xFF]&0xFF);
					accG = g - (green[i&0xFF]&0xFF);
					accB = b - (blue[i&0xFF]&0xFF);
				}

				// step
				fill++;
				ptr++;
			}
		}
	}

}
