package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.EventData;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.util.CountingTickThread;
import com.pelvaro.hdx.client.util.PeriodicThread;
import com.pelvaro.hdx.client.util.TickListener;

/**
 * Tracks dirty areas of the frame buffer on a 32x32 grid and flushes them
 * from a periodic repaint timer.
 */

abstract class GridPainter implements TickListener, ActionListener
{
	private static final int REFRESH_RATE_INCREMENT = 5;
	/**
	 * Zero until the first rate is set, which starts the timer.
	 */
	private int refreshRate = 0; // current refresh rate in Hz

	private int ticks = 0;

	private boolean dynamicRefreshRate = false;

	private final int[] dirtyRows = new int[32];
	private volatile boolean gridDirty = false;
	private boolean locked = false;

	// The height of the entire screen.
	final int height;

	// The width of the entire screen.
	final int width;

	final private int m_lineSkip;

	MobileSessionCanvas connection;
	final FrameBuffer buffer;

	private CountingTickThread paintTimer;

	private static final int NROFGRIDROWS = 32;
	private static final int NROFGRIDCOLS = 32;

	// Size of a single grid cell in pixels.
	private final int gridColSize, gridRowSize;

	private final static int TICK_PROPORTION_DENOMENATOR = 4;

	/**
	 * Cell sizes round up, so 32 cells always cover the screen. Example: width 1000 gives 32-pixel
	 * columns.
	 */
	GridPainter(FrameBuffer pBuffer, int pWidth, int pLineSkip, int height, MobileSessionCanvas pConnection) 
	{
		connection = pConnection;
		this.height = height;
		width = pWidth; 
		m_lineSkip = pLineSkip;
		buffer = pBuffer;		

		gridColSize = (width + (NROFGRIDCOLS - 1)) / NROFGRIDCOLS; 
   		gridRowSize = (height + (NROFGRIDROWS - 1)) / NROFGRIDROWS; 
	    
	    if (pConnection != null) {
	    	pConnection.setHostListener(this);
	    }
	}

	/**
	 * Marks the grid rows pTop..pLast dirty with the given column mask.
	 * A mask of -1 replaces the existing row masks.
	 */
	private final synchronized void markNew(int pTop, int pLast, int pMask) 
	{
	    final int[] rows = dirtyRows;

		// A mask of -1 overwrites the rows; any other mask is ORed in once something is already
		// dirty.
		if (gridDirty && pMask != -1) {
			// There is already some stuff marked dirty, so we'll OR the new
			// stuff
			for (int nRow = pTop; nRow <= pLast; nRow++) {
				rows[nRow] |= pMask;
			}
		} else {
			// Nothing marked dirty, so we'll just update everything straight
			// away	
			for (int nRow = pTop; nRow <= pLast; nRow++) {
				rows[nRow] = pMask;
			}
		}
		gridDirty = true;
	}

	/**
	 * Not read or written in this class.
	 */
	int firstDirtyRow = Integer.MAX_VALUE;

	/**
	 * Returns a copy of the dirty row data and cleans the dirty status from
	 * this object.
	 * 
	 * @return the row masks, or null if nothing is dirty or painting is locked.
	 */
	private int[] copyAndCleanDirtyRows() {
		synchronized (this) {
			// If there aren't any regions to update then return
			if (!gridDirty || locked) {
				return null;
			}
			gridDirty = false;
			
			// The rows are copied and cleared under the lock so marks added while painting go into
			// the next round.
			int[] result = dirtyRows.clone();

            // Clean up
            for (int nRow = 0; nRow < dirtyRows.length; ++nRow) {
                dirtyRows[nRow] = 0;
            }
            return result;
		}
	}
	

	/**
	 * Splits the dirty grid into rectangles and flushes each of them.
	 */
	private void paintDirtyRegion() {
        int[] rows = copyAndCleanDirtyRows();
        if (rows == null)
            return;
        
        final int gridRowSize = this.gridRowSize;
    	final int gridColSize = this.gridColSize;
        
        // Find out which rows will have to be repainted
        for (int i = 0; i < dirtyRows.length; i++) {
            int leftBit, rightBit, width, x, y, height;
        	
        	// The mask indicating which grid columns have newly changed/drawn
        	// data.
            int mask;

            // The starting row at which painting will actually start.
            int startingRow = i;

            // The row at which painting will actually finish.
            int endingRow = i;

            // The left most set bit value.
            leftBit = 0;
            int workRow = rows[i]; // row's flags should get logically
            // shifted each time through the bit search
            while (workRow != 0) {
                /* Search shifted nibbles for the leftmost 1 bit */
                while ((workRow & 0xF) == 0) {
                    workRow >>>= 4;
                    leftBit += 4;
                }
                while ((workRow & 0x1) == 0) {
                    workRow >>>= 1;
                    leftBit += 1;
                }
                
                /* workingRow should now have a leading bit of '1' */
                rightBit = leftBit + 1;
                workRow >>>= 1;
                /* workingRow is now shifted so right bit is level with the left */

                /* Search for the rightmost bit, by shifting until it is '0' */
                while ((workRow & 0xF) == 0xF) {
	                workRow >>>= 4;
                    rightBit += 4;
                }
                while ((workRow & 0x1) == 1) {
                    workRow >>>= 1;
                    rightBit += 1;
                }

                /*
                 * Determine the maximum rectangle ending row that will fill the
                 * left-ish/right-ish mask for the following rows.
                 */
                endingRow = startingRow + 1;
                // A 1L shift is needed because rightBit can reach 32, where an int shift would
                // wrap around.
                mask = (int) ((1L << rightBit) - 1)
                        ^ ((1 << leftBit) - 1);
                for (; endingRow < dirtyRows.length; endingRow++) {
                    if ((rows[endingRow] & mask) == mask) {
                        /* Remove the used part of the mask from the following row */
                        rows[endingRow] = rows[endingRow] ^ mask;
                    } else {
                        /* No point searching further */
                        break;
                    }
                }

                x = leftBit * gridColSize;
                width = rightBit * gridColSize;
                y = startingRow * gridRowSize;
                height = endingRow * gridRowSize;
                
                // Check if we over paint the screen and modify accordingly
                if (width > this.width)
                    width = this.width;
                if (height > this.height)
                    height = this.height;

                // paint x and y coordinates, as well as the width and height
                width = width - x;
                height = height - y;
                if (width > 0 && height > 0) {
                    flushBlock(x, y, width, height);
                }

                // Continue the search after the run just handled
                leftBit = rightBit;
            }

        }
	}

	/**
	 * Clips the rect to the screen and marks every grid cell it touches.
	 */
	final void invalidate(int pX, int pY, int pWidth, int pHeight) {
		if (pX < 0) pX = 0;
		if (pY < 0) pY = 0;

		if (pX + pWidth > width) 
			pWidth = width - pX;
		
		if (pY + pHeight > height) 
			pHeight = height - pY;
		
		final int firstBitInMask = pX / gridColSize;
		final int lastBitInMask = (pX + pWidth - 1) / gridColSize;

		// 2 << last sets bits 0..last, so columns first..last are marked. Example: first 1 and
		// last 3 give 0b1110.
		int mask = ((2 << lastBitInMask) - 1)
				^ ((1 << firstBitInMask) - 1);

		int nTopRow = pY / gridRowSize;
		int nLastRow = (pY + pHeight - 1) / gridRowSize;

		markNew(nTopRow, nLastRow, mask);
	}

	final void repaintIfDirty() {
		// Unsynchronized early check; copyAndCleanDirtyRows checks again under the lock.
		if (gridDirty && !locked)
			paintDirtyRegion();
	}

	protected abstract void flushBlock(int x, int y, int pWidth, int pHeight);

	public final int getLineSkip() {
		return m_lineSkip;
	}

	public final void setLock(boolean b) 
	{
		this.locked = b;
	}

	/**
	 * Sets the refresh rate: 0 selects a dynamic rate, a negative value is
	 * multiplied by -1000.
	 */
	public final void setRefreshRate(int pRefreshRate) {
		if (pRefreshRate == 0) {
			this.dynamicRefreshRate = true;
			pRefreshRate = 10;

		} else if (pRefreshRate < 0) {
			pRefreshRate = -pRefreshRate * 1000;
		}
		updateRefreshRate(pRefreshRate);
	}

	private final synchronized void tickWork() {
		if (!dynamicRefreshRate) 
			return;

		// The rate is adjusted at most once every refreshRate/2 + 1 ticks.
		if (++ticks > refreshRate >> 1) {
			if (paintTimer != null) {
				int nrOfTicks = paintTimer.takeTickCount();
				int tempRefreshRate = refreshRate;
				ticks = 0;
				if (nrOfTicks == 0)
					tempRefreshRate = Math.min(tempRefreshRate + 
							(tempRefreshRate >> 1), 10);
				else if (nrOfTicks <= 0 / TICK_PROPORTION_DENOMENATOR)
					tempRefreshRate = Math.min(tempRefreshRate 
						+ REFRESH_RATE_INCREMENT, 10);
				else
					tempRefreshRate = Math.max(tempRefreshRate 
							- nrOfTicks, REFRESH_RATE_INCREMENT); 

				updateRefreshRate(tempRefreshRate);
			}
		}
	}

	private final synchronized void updateRefreshRate(int newRefreshRate) {
		if (this.refreshRate != newRefreshRate) {
			this.refreshRate = newRefreshRate;
			// Integer division: any rate above 1000 gives an interval of 0 ms.
			int intervalTime = 1000 / newRefreshRate;
			if (this.paintTimer == null) {
				this.paintTimer = new CountingTickThread(this, intervalTime,
						"TW repaint timer");
				this.paintTimer.start();
			} else
				paintTimer.setIntervalMs(intervalTime);
		}
	}

	/**
	 * Called periodically by the repaint timer: flushes dirty areas and,
	 * in dynamic mode, adjusts the refresh rate.
	 */
	@Override
	public final void tick(PeriodicThread thread) {
		repaintIfDirty();
		tickWork();
	}
	
	synchronized void release() 
	{
		if (paintTimer != null)
		{
			paintTimer.stopThread();
			paintTimer =  null;
		}
		if (connection != null)
		{
			connection.clearHostListener();
			connection = null;
		}		
	}

	/**
	 * The colour model and frame-rate flag are not used; width also serves as line skip.
	 */
	static GridPainter create(FrameBuffer pBackBuffer, ColorModel pColorModel,	int pWidth, int pHeight,	MobileSessionCanvas pPanel, boolean pSendFrameRateUpdates)
	{
		return new GridPainterAndroid(pBackBuffer, pWidth, pHeight, pPanel);
	}
	
	@Override
	abstract public void actionPerformed(EventData pEventData);
}
