/*
 * Holds the drawing state of one remote display surface (pen position, palette-resolved colors,
 * brush and a list of clip rectangles) and turns each drawing request into calls on a FrameBuffer.
 * A request either goes straight to the frame buffer after clamping to its bounds, or, when clip
 * rectangles are set, walks regionBuffer starting at regionLastUsed, going back toward index 0 and
 * then forward past the start, and draws the intersection with each rectangle it meets. A walk
 * that finds the target or line end inside one rectangle records that index, so the next call
 * starts near it. makeFrameBuffer or SetFrameBuffer must supply a buffer first; until then, and
 * after close, the drawing methods draw nothing. Scratch Point2 and Rect2 fields are shared
 * between methods, several as the same object, and two static caches of solid-colored runs are
 * shared by all instances.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;
import app.geometry.Rect2;
import app.geometry.Size;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

public final class GraphicsContext
{
   /**
    * Kept true: every bounds-clamping block below is guarded by it, and in the coordinate-based
    * drawVLine the drawing and dirty report themselves sit inside the guarded block, so turning it
    * off would stop those vertical lines entirely.
    */
   private static final boolean CHECK_BOUNDS = true;
   /**
    * The signed byte -52 is 0xCC, the ternary raster code that copies the source unchanged;
    * bitbltTrick and restorePixels pass it so the bitmap lands as it is.
    */
   private static final byte ROP3_SRC = -52;
   /**
    * Shared by every instance: slot n holds a run of bytes all equal to n, grown on demand by
    * getSolidLine(byte, int) and never shrunk.
    */
   private static byte[][] colorCache;

   /**
    * Shared by every instance: 256 slots chosen by a hash of the ARGB value; a slot is reused only
    * when its first element equals the requested color, so two colors with the same hash replace
    * each other.
    */
   private static int[][] deepColorCache;
   /**
    * Ternary raster code derived from a line code by setLineRop; package-visible rather than
    * private.
    */
   byte lineRopCode;

   /**
    * Package-visible color that one of the use methods copies from the stored line, solid or text
    * colors; changing a stored color does not touch it until the matching use method runs again.
    */
   int activeColor;
   private boolean bDoubleBufferLvb;
   private boolean bOpenGlRendering;
   /**
    * Ints per tile of the last pattern built by buildDeepPattern: one scan line for a solid brush,
    * scan line width times brush height for a bitmap brush.
    */
   int patternLength;
   /**
    * Fixed at construction; when true and a buffer exists, setClipRegionSize turns a count of zero
    * into one rectangle covering the whole frame buffer, so such a context does not end up with an
    * empty clip list after a reset.
    */
   private final boolean isOffscreen;
   /**
    * Starts at 0; setColorMode accepts only 4 or 5, and makeFrameBuffer treats values above 3 as
    * deep color.
    */
   private int colorMode;
   private FrameBuffer frameBuffer;
   /**
    * Milliseconds, default 10; remembered so a frame buffer created later by makeFrameBuffer
    * receives it.
    */
   private int refreshRate;
   private Size size;
   /**
    * The stored colors are ARGB ints; the int setters force the alpha byte to 0xFF, while the byte
    * setters store the palette entry from the frame buffer as it is, except the solid brush color,
    * which goes through its int setter.
    */
   private int currentLineColor;
   private int currentSolidBrushColor;
   private int currentSolidColor;
   private int currentTextBgColor;
   private int currentTextColor;
   private boolean textIsOpaque;
   /**
    * Bitmap brush owned by this context: it is released when replaced or when a solid brush color
    * is set; null means fills use currentSolidBrushColor.
    */
   private Bitmap brush;
   /**
    * Pattern returned by buildDeepPattern; set to null by setBrush, setBrushOffset and
    * setSolidBrushColor(int) so the next call rebuilds it.
    */
   private int[] deepPatternCache;
   /**
    * Reusable buffer for bitmap-brush patterns, replaced only when a larger one is needed; it
    * becomes deepPatternCache when a brush pattern is built.
    */
   private int[] deepBrushCache;
   /**
    * Shifts where the brush tile starts: its x is the brush column and its y the brush row that
    * appear first in the pattern.
    */
   private Point2 brushOffset;
   /**
    * Only copied in by setWireState and handed out by getWireState; nothing else in this class
    * reads it.
    */
   private Point2 wireState;
   /**
    * Number of leading regionBuffer entries in use; 0 means no clip list, so drawing is clipped
    * only to the frame buffer bounds.
    */
   private int regionBufferSize;
   /**
    * Clip rectangles; the early exits of the clip walks treat them as ordered by top edge, and by
    * left edge within a row. Grown by setClipRegionSize but never shrunk, and filled through the
    * objects getClipRegionArea returns.
    */
   private Rect2[] regionBuffer;
   /**
    * Starting index for the clip walks: set where a walk last found the whole target or the line
    * end inside one rectangle, or by the overlapping screen-to-screen bitBlt; reset to 0 when the
    * count drops to or below it.
    */
   private int regionLastUsed;
   /**
    * Scratch objects reused to avoid allocation; the constructor makes several of them the same
    * object, so a method must not rely on two aliases holding different values at once.
    */
   private transient Point2 lineStart;
   private transient Point2 lineEnd;
   private transient Point2 bitBltDest;
   private transient Rect2 lineRectangle;
   private transient Rect2 clippedLine;
   private transient Rect2 clippedBlock;
   private transient Rect2 bitBltArea;
   private transient Rect2 bitBltClip;
   private transient Rect2 trickClip;

   /**
    * Creates a context for an on-screen surface, so an empty clip list stays empty.
    */
   public GraphicsContext() {
      this(false);
   }

   /**
    * Draws a 45-degree line from the start point up to but not including the end point, the same
    * half-open rule the horizontal and vertical helpers use. The frame buffer walks from one
    * offset to the other in steps of one row plus or minus one pixel, so it expects endpoints that
    * differ by the same amount in x and y; the dirty rectangle is reported afterwards.
    */
   private void drawDLine(final int startX, final int startY, final int endX, final int endY) {
      if (this.frameBuffer == null) {
         return;
      }
      int x1 = startX;
      int y1 = startY;
      int x2 = endX;
      int y2 = endY;

      // Upward lines become downward ones: both points move one step back along the line and are
      // swapped, so the excluded end becomes the excluded start. For (5,10) to (10,5), covering
      // (5,10) through (9,6), x moves by -1 and y by +1 giving (4,11) and (9,6), and after the
      // swap the line runs from (9,6) to (4,11) over the same five pixels.
      if (y2 < y1) {
         y2++;
         y1++;

         if (x2 < x1) {
            x2++;
            x1++;
         }
         else {
            x2--;
            x1--;
         }

         final int t = x2;
         x2 = x1;
         x1 = t;

         y2 ^= y1;
         y1 ^= y2;
         y2 ^= y1;
      }

      // Row stride used to turn (x, y) into a linear offset.
      final int step = this.frameBuffer.getLineSkip();
      if (GraphicsContext.CHECK_BOUNDS) {
         // note right and bottom of screen are excluded and must
         // be clipped
         final int w = this.frameBuffer.getWidth();
         final int h = this.frameBuffer.getHeight();
         if (x1 < 0) {
            x1 = 0;
         }
         if (x1 > w) {
            x1 = w;
         }
         if (x2 < 0) {
            x2 = 0;
         }
         if (x2 > w) {
            x2 = w;
         }
         if (y1 < 0) {
            y1 = 0;
         }
         if (y1 > h) {
            y1 = h;
         }
         if (y2 < 0) {
            y2 = 0;
         }
         if (y2 > h) {
            y2 = h;
         }
      }

      // Offsets are y times the row stride plus x; delta moves one row down and one column toward
      // x2, so with a stride of 100 a line from (9,6) to (4,11) starts at offset 609 and steps by
      // 99.
      final int offset1 = step*y1 + x1;
      final int offset2 = step*y2 + x2;
      final int delta = step + (x1 < x2 ? 1 : -1);
      this.frameBuffer.drawLineInternal(offset1, offset2, delta);

      // The dirty rectangle spans the columns actually touched: for a leftward line from (9,6) to
      // (4,11) they are x 5 to 9, reported as (5, 6, 5, 5).
      if (x1 < x2) {
         this.frameBuffer.newPixels(x1, y1, x2 - x1, y2 - y1);
      }
      else {
         this.frameBuffer.newPixels(x2 + 1, y1, x1 - x2, y2 - y1);
      }
   }

   /**
    * Draws the row segment from startX up to but not including endX on row startY and reports it
    * as changed.
    */
   private void drawHLine(final int startX, final int startY, final int endX) {
      if (this.frameBuffer == null) {
         return;
      }

      int x1 = startX;
      int y1 = startY;
      int x2 = endX;

      // A leftward run is shifted right by one and swapped: 10 to 5 covers pixels 10 down to 6,
      // and becomes 6 to 11, the same pixels drawn left to right.
      if (x2 < x1) {
         x2++;
         x1++;
         x2 ^= x1;
         x1 ^= x2;
         x2 ^= x1;
      }

      final int step = this.frameBuffer.getLineSkip();
      if (GraphicsContext.CHECK_BOUNDS) {
         // note right and bottom of screen are excluded and must
         // be clipped
         final int w = this.frameBuffer.getWidth();
         final int h = this.frameBuffer.getHeight();
         if (x1 < 0) {
            x1 = 0;
         }
         if (x1 > w) {
            x1 = w;
         }
         if (x2 < 0) {
            x2 = 0;
         }
         if (x2 > w) {
            x2 = w;
         }
         if (y1 < 0) {
            y1 = 0;
         }
         if (y1 > h) {
            y1 = h;
         }
      }

      // Both offsets lie on the same row and the frame buffer steps one pixel between them; the
      // dirty width is x2 - x1, which is 0 when the points coincide.
      final int offset1 = step*y1 + x1;
      final int offset2 = step*y1 + x2;
      this.frameBuffer.drawLineInternal(offset1, offset2, 1);
      this.frameBuffer.newPixels(x1, y1, x2 - x1, 1);
   }

   /**
    * Draws the column segment at startX from startY up to but not including endY, reversing upward
    * runs the way drawHLine reverses leftward ones.
    */
   private void drawVLine(final int startX, final int startY, final int endY) {
      if (this.frameBuffer == null) {
         return;
      }

      final int x = startX;
      int y1 = startY;
      int y2 = endY;

      if (y2 < y1) {
         y2++;
         y1++;
         y2 ^= y1;
         y1 ^= y2;
         y2 ^= y1;
      }

      // Unlike the other helpers, the drawing call and the dirty report sit inside this block, so
      // they run only because CHECK_BOUNDS is true.
      if (GraphicsContext.CHECK_BOUNDS) {
         // note right and bottom of screen are excluded and must
         // be clipped
         final int w = this.frameBuffer.getWidth();
         final int h = this.frameBuffer.getHeight();
         int x1 = x;
         if (x1 < 0) {
            x1 = 0;
         }
         if (x1 > w) {
            x1 = w;
         }
         if (y1 < 0) {
            y1 = 0;
         }
         if (y1 > h) {
            y1 = h;
         }
         if (y2 < 0) {
            y2 = 0;
         }
         if (y2 > h) {
            y2 = h;
         }

         final int step = this.frameBuffer.getLineSkip();
         final int offset1 = step*y1 + x1;
         final int offset2 = step*y2 + x1;
         this.frameBuffer.drawLineInternal(offset1, offset2, step);
         this.frameBuffer.newPixels(x1, y1, 1, y2 - y1);
      }
   }

   /**
    * Returns an array of at least size bytes, all equal to color, shared through colorCache; it
    * may be longer than size and goes to every caller asking for that color, so callers must read
    * only the first size bytes and must not write to it.
    */
   public static byte[] getSolidLine(final byte color, final int size) {
      if (colorCache == null) {
         colorCache = new byte[256][];
      }
      final int idx = color&0xff;

      byte[] cacheEntry = colorCache[idx];
      // A cached run that is already long enough is returned as it is; a shorter one is copied
      // into the front of a new array and extended.
      if (cacheEntry == null || cacheEntry.length < size) {
         final byte[] line = new byte[size];
         int i = 0;
         if (cacheEntry != null) {
            i = cacheEntry.length;
            System.arraycopy(cacheEntry, 0, line, 0, cacheEntry.length);
         }
         else {
            line[i++] = color;
         }
         // Fills by doubling the filled prefix: for size 5 starting from one byte, copies of 1, 2
         // and then 1 byte give lengths 2, 4 and 5, so the loop runs about log2(size) times.
         while (i < size) {
            final int j = Math.min(i, size - i);
            System.arraycopy(line, 0, line, i, j);
            i *= 2;
         }
         colorCache[idx] = cacheEntry = line;
      }
      return cacheEntry;
   }

   /**
    * Draws glyph data in the destination rectangle clamped to the frame buffer, passing 0 as the
    * glyph offset; nothing is drawn if clamping leaves no width or height.
    */
   private void glyphBltTransparent(final int destinationX, final int destinationY, final int areaWidth, final int areaHeight,
      final byte[] glyphs) {
      if (this.frameBuffer == null) {
         return;
      }
      int width = areaWidth;
      int height = areaHeight;
      int x = destinationX;

      int y = destinationY;
      final int fbWidth = this.frameBuffer.getWidth();
      final int fbHeight = this.frameBuffer.getHeight();

      // Clamping example: x = -3 with width 10 becomes x = 0 with width 7; a rectangle entirely
      // off the buffer ends with width or height at or below 0 and is skipped.
      if (CHECK_BOUNDS) {
         if (x < 0) {
            width += x;
            x = 0;
         }
         if (y < 0) {
            height += y;
            y = 0;
         }
         if (x + width > fbWidth) {
            width = fbWidth - x;
         }
         if (y + height > fbHeight) {
            height = fbHeight - y;
         }
      }
      if (width > 0 && height > 0) {
         this.frameBuffer.glyphBltTransparent(x, y, width, height, glyphs, 0);
      }
   }

   private void rop3pixels(final byte rop, final Rect2 destinationRectangle) {
      this.rop3pixels(rop, destinationRectangle.getLeft(), destinationRectangle.getTop(), destinationRectangle.getWidth(),
         destinationRectangle.getHeight());
   }

   /**
    * Applies a raster operation that takes no source area, cut to each clip rectangle it overlaps,
    * then reports the whole destination rectangle as changed.
    */
   public void bitBlt(final byte rop, final Rect2 destinationRectangle) {
      if (this.frameBuffer == null) {
         return;
      }

      // Without a clip list the whole rectangle goes to the bounds-clamping overload.
      if (this.regionBufferSize == 0) {
         this.rop3pixels(rop, destinationRectangle);
      }
      else {
         final int destinationX = destinationRectangle.getLeft();
         final int destinationY = destinationRectangle.getTop();
         final int w = destinationRectangle.getWidth();
         final int h = destinationRectangle.getHeight();
         final int right = w + destinationX;
         final int bottom = h + destinationY;
         final int lastUsed = this.regionLastUsed;

         // walk back from the last used region to the first, then on past the last used one
         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               // Backward half of the walk: a clip starting at or below the target's bottom is
               // skipped and the walk keeps going back; a clip ending at or above the target's
               // top, or starting at or above it while ending left of the target, means earlier
               // clips are taken to lie before the target, so i is set to 0 to jump to the forward
               // half.
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= destinationY) || ((t <= destinationY) && (r <= destinationX))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  // Forward half: clips ending at or above the target's top are skipped; one
                  // starting at or below its bottom, or reaching its bottom while starting right
                  // of it, ends the walk, since later clips are taken to lie further down or
                  // right.
                  if (b <= destinationY) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               // Vertical overlap is already settled by the tests above, so only columns are
               // checked here, and the intersection computed is never empty.
               if ((l < right) && (r > destinationX)) {
                  this.intersection(destinationRectangle, clip, this.bitBltClip);
                  this.rop3pixels(rop, this.bitBltClip);

                  // If one clip holds the whole rectangle no other can overlap it, so the walk
                  // stops and this index becomes the next starting point.
                  if (this.bitBltClip.equals(destinationRectangle)) {
                     this.regionLastUsed = i;
                     break;
                  }
               }
            }

            // Index stepping: the backward half counts down, reaching 0 or being set to 0 switches
            // to lastUsed + 1, and the forward half counts up to regionBufferSize. With lastUsed 2
            // and five clips the order is 2, 1, 0, 3, 4.
            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }

      // The dirty report covers the unclipped rectangle even where no clip let pixels through.
      this.frameBuffer.newPixels(destinationRectangle.getLeft(), destinationRectangle.getTop(), destinationRectangle.getWidth(), destinationRectangle.getHeight());
   }

   /**
    * Copies the part of source that lies inside fbm to destination with a plain source copy,
    * ignoring the clip list.
    */
   public void bitbltTrick(final Point2 destination, final Rect2 source, final Bitmap fbm) {

      if (this.frameBuffer == null) {
         return;
      }

      // trickClip is the same object as bitBltArea, clippedBlock and lineRectangle; intersection
      // reads both inputs before writing its result, so it can cut trickClip in place.
      this.trickClip.set(0, 0, fbm.getWidth(), fbm.getHeight());
      Rect2 area = source;
      // If source misses the bitmap entirely, the uncut source is used and the bitmap-source
      // rop3pixels clamps it against fbm's size, leaving nothing to draw.
      if (this.intersection(source, this.trickClip, this.trickClip)) {
         area = this.trickClip;
      }
      this.rop3pixels(GraphicsContext.ROP3_SRC, area, fbm, destination);
      // The dirty size uses the area after cutting to the bitmap, not the full source.
      this.frameBuffer.newPixels(destination.getX(), destination.getY(), area.getWidth(), area.getHeight());
   }

   /**
    * Byte setters turn the index into 0 to 255 with & 0xff, so byte -1 becomes 255, and store the
    * frame buffer's palette entry; they do nothing without a frame buffer.
    */
   public void setLineColor(final byte paletteIndex) {
      if (this.frameBuffer == null) {
         return;
      }

      this.currentLineColor = this.frameBuffer.getPaletteEntry(paletteIndex&0xff);
   }

   /**
    * Goes through the int setter, so the alpha byte is forced on and any bitmap brush is released.
    */
   public void setSolidBrushColor(final byte paletteIndex) {
      if (this.frameBuffer == null) {
         return;
      }

      this.setSolidBrushColor(this.frameBuffer.getPaletteEntry(paletteIndex&0xff));
   }

   public void setSolidColor(final byte paletteIndex) {
      if (this.frameBuffer == null) {
         return;
      }

      this.currentSolidColor = this.frameBuffer.getPaletteEntry(paletteIndex&0xff);
   }

   public void setTextBgColor(final byte paletteIndex) {
      if (this.frameBuffer == null) {
         return;
      }

      this.currentTextBgColor = this.frameBuffer.getPaletteEntry(paletteIndex&0xff);
   }

   public void setTextColor(final byte paletteIndex) {
      if (this.frameBuffer == null) {
         return;
      }

      this.currentTextColor = this.frameBuffer.getPaletteEntry(paletteIndex&0xff);
   }

   /**
    * Allocates the scratch objects once; four clip rectangles are preallocated and the clip list
    * starts empty.
    */
   public GraphicsContext(final boolean isOffscreenLocalCopy) {
      this.refreshRate = 10;
      this.size = new Size();
      this.textIsOpaque = false;
      this.brush = null;
      this.brushOffset = new Point2(0, 0);
      this.wireState = new Point2(0, 0);
      this.regionBufferSize = 0;
      this.regionBuffer = new Rect2[] { new Rect2(), new Rect2(), new Rect2(), new Rect2() };
      this.regionLastUsed = 0;

      this.lineStart = new Point2();
      this.lineEnd = new Point2();
      // Aliases: bitBltDest is lineStart; clippedBlock, bitBltArea and trickClip are
      // lineRectangle; bitBltClip is clippedLine. Setting bitBltDest in the bitmap bitBlt
      // therefore changes the pen position the line methods use, and any result held in
      // clippedBlock overwrites lineRectangle.
      this.bitBltDest = this.lineStart;
      this.lineRectangle = new Rect2();
      this.clippedLine = new Rect2();
      this.clippedBlock = this.lineRectangle;
      this.bitBltArea = this.clippedBlock;
      this.bitBltClip = this.clippedLine;
      this.trickClip = this.bitBltArea;
      this.isOffscreen = isOffscreenLocalCopy;
   }

   /**
    * Takes the source origin and size from the rectangle and the destination from the point; a
    * null bitmap means the source is the frame buffer itself.
    */
   private void rop3pixels(final byte rop, final Rect2 destinationRectangle, final Bitmap fbm, final Point2 destinationPoint) {
      if (fbm == null) {
         this.rop3pixels(rop, destinationPoint.getX(), destinationPoint.getY(), destinationRectangle.getWidth(), destinationRectangle.getHeight(), destinationRectangle.getLeft(),
            destinationRectangle.getTop());
      }
      else {
         this.rop3pixels(rop, destinationPoint.getX(), destinationPoint.getY(), destinationRectangle.getWidth(), destinationRectangle.getHeight(), fbm, destinationRectangle.getLeft(),
            destinationRectangle.getTop());
      }
   }

   /**
    * Forces the alpha byte on: 0x00123456 is stored as 0xFF123456.
    */
   public void setLineColor(final int color) {
      this.currentLineColor = color|0xff000000;
   }

   /**
    * Changing the solid brush color also drops the cached pattern and releases any bitmap brush,
    * so buildDeepPattern builds a solid line next time.
    */
   public void setSolidBrushColor(final int color) {
      this.currentSolidBrushColor = color|0xff000000;
      this.deepPatternCache = null;
      if (this.brush != null) {
         this.brush.release();
         this.brush = null;
      }
   }

   public void setSolidColor(final int color) {
      this.currentSolidColor = color|0xff000000;
   }

   public void setTextBgColor(final int color) {
      this.currentTextBgColor = color|0xff000000;
   }

   public void setTextColor(final int color) {
      this.currentTextColor = color|0xff000000;
   }

   /**
    * Copies the whole bitmap, from its top-left corner, to the destination point.
    */
   private void rop3pixels(final byte rop, final Bitmap fbm, final Point2 destinationPoint) {
      this.rop3pixels(rop, destinationPoint.getX(), destinationPoint.getY(), fbm.getWidth(), fbm.getHeight(), fbm, 0, 0);
   }

   /**
    * Draws glyphs without clamping and lets the frame buffer limit them to the given clip
    * rectangle.
    */
   private void glyphBltTransparent(final int destinationX, final int destinationY, final int areaWidth, final int areaHeight, final byte[] glyphs,
      final Rect2 clipping) {
      if (this.frameBuffer == null) {
         return;
      }
      this.frameBuffer.glyphBltTransparent(destinationX, destinationY, areaWidth, areaHeight, glyphs, 0, clipping);
   }

   /**
    * Raster operation with no source area, clamped to the frame buffer; the frame buffer call is
    * skipped when no area is left.
    */
   private void rop3pixels(final byte rop, final int destinationX, final int destinationY, final int areaWidth, final int areaHeight) {
      if (this.frameBuffer == null) {
         return;
      }

      int width = areaWidth;
      int height = areaHeight;
      int x = destinationX;
      int y = destinationY;

      final int fbHeight = this.frameBuffer.getHeight();
      final int fbWidth = this.frameBuffer.getWidth();

      if (GraphicsContext.CHECK_BOUNDS) {
         if (x < 0) {
            width += x;
            x = 0;
         }
         if (y < 0) {
            height += y;
            y = 0;
         }
         if (x + width > fbWidth) {
            width = fbWidth - x;
         }
         if (y + height > fbHeight) {
            height = fbHeight - y;
         }
      }

      if (width > 0 && height > 0) {
         this.frameBuffer.rop3pixels(rop, x, y, width, height);
      }
   }

   /**
    * Copies the whole bitmap to destination with a plain source copy, ignoring the clip list, and
    * reports the bitmap's full size as changed.
    */
   public void bitbltTrick(final Point2 destination, final Bitmap fbm) {

      if (this.frameBuffer == null) {
         return;
      }
      this.rop3pixels(GraphicsContext.ROP3_SRC, fbm, destination);
      this.frameBuffer.newPixels(destination.getX(), destination.getY(), fbm.getWidth(), fbm.getHeight());
   }

   /**
    * Draws from the pen position by increment pixels along x, negative going left, and moves the
    * pen to the end point, cut to the clip list when one is set. The pen moves even when there is
    * no frame buffer.
    */
   public void drawHLine(final int increment) {
      this.lineEnd.copyFrom(this.lineStart);
      this.lineEnd.offset(increment, 0);
      if (this.regionBufferSize == 0) {
         this.drawHLine(this.lineStart.getX(), this.lineStart.getY(), this.lineEnd.getX());
      }
      else {
         final int x0 = this.lineStart.getX();
         final int x1 = this.lineEnd.getX();
         final int y = this.lineStart.getY();
         final boolean leftToRight = increment > 0;

         // left and right bound the covered pixels as a half-open range: from x0 = 10 with
         // increment -4, x1 is 6 and the pixels 10 down to 7 give left 7 and right 11.
         final int left = leftToRight ? x0 : x1 + 1;
         final int right = leftToRight ? x1 : x0 + 1;
         // remaining counts pixels still to draw; the walk stops early once the pieces drawn add
         // up to it.
         int remaining = leftToRight ? increment : -increment;

         final int bottom = y + 1;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= y) || ((t <= y) && (r <= left))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= y) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               if ((l < right) && (r > left)) {
                  // Each overlapping clip gets its own piece: it starts at x0 if the clip holds
                  // it, else at the clip edge the line enters through, and ends at x1 if the clip
                  // reaches it, else just past the edge it leaves through, in the exclusive form
                  // drawHLine expects. From x0 = 2 to x1 = 12, a clip spanning 0 to 5 gives the
                  // piece 2 to 5 and one spanning 8 to 20 gives 8 to 12.
                  final boolean startPointInClipArea = ((l <= x0) && (r > x0));
                  // x1 is not drawn, so the end test admits it lying on or beside the clip edge in
                  // either direction.
                  final boolean endPointInClipArea = ((l <= (x1 + 1)) && (r >= x1));
                  final int start = startPointInClipArea ? x0 : (leftToRight ? l : r - 1);
                  final int end = endPointInClipArea ? x1 : (leftToRight ? r : l - 1);
                  this.drawHLine(start, y, end);
                  if (endPointInClipArea) {
                     this.regionLastUsed = i;
                  }
                  // Subtract this piece's length; in the example 10 pixels drop to 7 after 2 to 5
                  // and to 3 after 8 to 12, and the walk then ends when the clips run out or by
                  // the region tests.
                  remaining -= leftToRight ? end - start : start - end;
                  if (remaining <= 0) {
                     break;
                  }
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }

      // The pen ends at the exclusive end point, so consecutive calls join without drawing a pixel
      // twice.
      this.lineStart.copyFrom(this.lineEnd);
   }

   /**
    * Vertical counterpart of drawHLine(int): draws increment pixels down, negative going up, from
    * the pen, cut to the clip list, and moves the pen to the end point.
    */
   public void drawVLine(final int increment) {
      this.lineEnd.copyFrom(this.lineStart);
      this.lineEnd.offset(0, increment);
      if (this.regionBufferSize == 0) {
         this.drawVLine(this.lineStart.getX(), this.lineStart.getY(), this.lineEnd.getY());
      }
      else {
         final int x = this.lineStart.getX();
         final int y0 = this.lineStart.getY();
         final int y1 = this.lineEnd.getY();
         final boolean topToBottom = increment > 0;

         // Half-open row range of the covered pixels, as in the horizontal case: y0 = 3 with
         // increment 5 gives 3 up to 8.
         final int top = topToBottom ? y0 : y1 + 1;
         final int bottom = topToBottom ? y1 : y0 + 1;
         int remaining = topToBottom ? increment : -increment;

         final int right = x + 1;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= top) || ((t <= top) && (r <= x))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= top) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               if ((l < right) && (r > x)) {
                  // Start and end of the piece inside this clip follow the horizontal rules, using
                  // the clip's top and bottom instead of its left and right.
                  final boolean startPointInClipArea = ((t <= y0) && (b > y0));
                  final boolean endPointInClipArea = ((t <= (y1 + 1)) && (b >= y1));
                  final int start = startPointInClipArea ? y0 : (topToBottom ? t : b - 1);
                  final int end = endPointInClipArea ? y1 : (topToBottom ? b : t - 1);
                  this.drawVLine(x, start, end);
                  if (endPointInClipArea) {
                     this.regionLastUsed = i;
                  }
                  remaining -= topToBottom ? end - start : start - end;
                  if (remaining <= 0) {
                     break;
                  }
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }

      this.lineStart.copyFrom(this.lineEnd);
   }

   /**
    * Draws a 45-degree line from the pen by (dx, dy) and moves the pen; the helpers it calls
    * expect dx and dy of equal magnitude.
    */
   public void drawDLine(final int dx, final int dy) {
      this.lineEnd.copyFrom(this.lineStart);
      this.lineEnd.offset(dx, dy);
      if (this.regionBufferSize == 0) {
         this.drawDLine(this.lineStart.getX(), this.lineStart.getY(), this.lineEnd.getX(), this.lineEnd.getY());
      }
      else {
         // A negative product means x and y move in opposite directions, so x + y stays constant
         // along the line; otherwise x - y does. A zero dx or dy takes the second branch.
         if ((dx*dy) < 0) {
            this.drawSWNEline();
         }
         else {
            this.drawNWSEline();
         }
      }
      this.lineStart.copyFrom(this.lineEnd);
   }

   /**
    * Raster operation whose source is another area of the same frame buffer. Clipping the
    * destination shifts the source by the same amount, and clipping the source shifts the
    * destination, so corresponding pixels stay paired.
    */
   private void rop3pixels(final byte rop, final int destinationX, final int destinationY, final int areaWidth, final int areaHeight,
      final int sourceX, final int sourceY) {
      if (this.frameBuffer == null) {
         return;
      }

      int width = areaWidth;
      int height = areaHeight;
      int x = destinationX;
      int srcX = sourceX;
      int y = destinationY;
      int srcY = sourceY;

      final int fbHeight = this.frameBuffer.getHeight();
      final int fbWidth = this.frameBuffer.getWidth();

      // Example: destination x = -4, source x 10 and width 20 become destination 0, source 14 and
      // width 16.
      if (GraphicsContext.CHECK_BOUNDS) {
         if (x < 0) {
            srcX -= x;
            width += x;
            x = 0;
         }
         if (y < 0) {
            srcY -= y;
            height += y;
            y = 0;
         }
         if (x + width > fbWidth) {
            width = fbWidth - x;
         }
         if (y + height > fbHeight) {
            height = fbHeight - y;
         }
         // Source clipping runs after destination clipping and uses the frame buffer size too,
         // since the source lives in the same buffer.
         if (srcX < 0) {
            width += srcX;
            x -= srcX;
            srcX = 0;
         }
         if (srcY < 0) {
            height += srcY;
            y -= srcY;
            srcY = 0;
         }
         if (srcX + width > fbWidth) {
            width = fbWidth - srcX;
         }
         if (srcY + height > fbHeight) {
            height = fbHeight - srcY;
         }
      }
      if (width > 0 && height > 0) {
         this.frameBuffer.rop3pixels(rop, x, y, width, height, srcX, srcY);
      }
   }

   /**
    * Deep-color counterpart of getSolidLine(byte, int): returns a shared array of at least size
    * ints equal to color, under the same read-only and may-be-longer rules.
    */
   public static int[] getSolidLine(final int color, final int size) {
      if (deepColorCache == null) {
         deepColorCache = new int[256][];
      }
      // hash the color into one of the 256 cache slots
      final int idx = ((color >>> 5) ^ color ^ (color >>> 11) ^ (color >>> 15) ^ (color >>> 17))&0xff;
      // For opaque black 0xFF000000 only the value shifted right by 17 has a nonzero low byte,
      // 0x80, so it uses slot 128.
      int[] cacheEntry = deepColorCache[idx];
      // A slot is rebuilt when empty, too short, or holding another color; only a short run of the
      // same color is extended by copying.
      if (cacheEntry == null || cacheEntry.length < size || cacheEntry[0] != color) {
         final int[] line = new int[size];
         int i = 0;
         if (cacheEntry == null || cacheEntry[0] != color) {
            line[i++] = color;
         }
         else {
            i = cacheEntry.length;
            System.arraycopy(cacheEntry, 0, line, 0, cacheEntry.length);
         }
         while (i < size) {
            final int j = Math.min(i, size - i);
            System.arraycopy(line, 0, line, i, j);
            i *= 2;
         }
         deepColorCache[idx] = cacheEntry = line;
      }
      return cacheEntry;
   }

   /**
    * Raster operation whose source is a separate bitmap; the same paired clamping as the
    * frame-buffer-source overload, but the source is limited by the bitmap's size.
    */
   private void rop3pixels(final byte rop, final int destinationX, final int destinationY, final int areaWidth, final int areaHeight,
      final Bitmap fbm, final int sourceX, final int sourceY) {
      if (this.frameBuffer == null) {
         return;
      }

      int width = areaWidth;
      int height = areaHeight;
      int x = destinationX;
      int srcX = sourceX;
      int y = destinationY;
      int srcY = sourceY;

      final int fbHeight = this.frameBuffer.getHeight();
      final int fbWidth = this.frameBuffer.getWidth();
      final int bmpWidth = fbm.getWidth();
      final int bmpHeight = fbm.getHeight();

      if (GraphicsContext.CHECK_BOUNDS) {
         if (x < 0) {
            srcX -= x;
            width += x;
            x = 0;
         }
         if (y < 0) {
            srcY -= y;
            height += y;
            y = 0;
         }
         if (x + width > fbWidth) {
            width = fbWidth - x;
         }
         if (y + height > fbHeight) {
            height = fbHeight - y;
         }
         if (srcX < 0) {
            width += srcX;
            x -= srcX;
            srcX = 0;
         }
         if (srcY < 0) {
            height += srcY;
            y -= srcY;
            srcY = 0;
         }
         // A source running past the bitmap's right or bottom edge shortens the copy; a source
         // starting beyond those edges leaves no width or height and nothing is drawn.
         if (srcX + width > bmpWidth) {
            width = bmpWidth - srcX;
         }
         if (srcY + height > bmpHeight) {
            height = bmpHeight - srcY;
         }
      }

      if (width > 0 && height > 0) {
         this.frameBuffer.rop3pixels(rop, x, y, width, height, fbm, srcX, srcY);
      }
   }

   /**
    * Copies an area of the frame buffer to another place in it. With a clip list, source and
    * destination can overlap, so the clip rectangles are drawn in an order where no piece
    * overwrites source pixels that a pending piece still has to read.
    */
   public void bitBlt(final byte rop, final Rect2 source, final Point2 destination) {
      if (this.frameBuffer == null) {
         return;
      }

      if (this.regionBufferSize == 0) {
         this.rop3pixels(rop, destination.getX(), destination.getY(), source.getWidth(), source.getHeight(), source.getLeft(), source.getTop());
      }
      else {
         this.bitBltArea.set(destination.getX(), destination.getY(), source.getWidth(), source.getHeight());
         // pr marks regions as finished; those that do not touch the destination start as
         // finished, so they are neither drawn nor block others.
         final boolean[] pr = new boolean[this.regionBufferSize];
         for (int i = 0; i < this.regionBufferSize; i++) {

            pr[i] = !this.bitBltArea.intersects(this.regionBuffer[i]);
         }
         // Moving content up starts the search at the first rectangle, moving it down or level at
         // the last, since the list is treated as ordered from top to bottom.
         this.regionLastUsed = (source.getTop() > destination.getY()) ? 0 : this.regionBufferSize - 1;

         // dx and dy map source to destination; each piece's source is its destination position
         // minus these.
         final int dx = destination.getX() - source.getLeft();
         final int dy = destination.getY() - source.getTop();

         Rect2 area;
         // nextArea returns the next region that can be drawn without clobbering pending sources,
         // marking it finished, and null once none qualifies.
         while ((area = this.nextArea(dx, dy, pr)) != null) {
            if (this.intersection(this.bitBltArea, area, this.bitBltClip)) {
               // The piece is the destination area cut to the region, and its source is the same
               // rectangle moved back by dx and dy.
               this.rop3pixels(rop, this.bitBltClip.getLeft(), this.bitBltClip.getTop(), this.bitBltClip.getWidth(), this.bitBltClip.getHeight(),
                  this.bitBltClip.getLeft() - dx, this.bitBltClip.getTop() - dy);
            }
         }
      }

      this.frameBuffer.newPixels(destination.getX(), destination.getY(), source.getWidth(), source.getHeight());
   }

   /**
    * Copies from a bitmap into the frame buffer, split over the clip list with the usual walk, and
    * reports the whole destination as changed.
    */
   public void bitBlt(final byte rop, final Rect2 source, final Bitmap fbm, final Point2 destination) {

      if (this.frameBuffer == null) {
         return;
      }

      final int dstX = destination.getX();
      final int dstY = destination.getY();
      final int w = source.getWidth();
      final int h = source.getHeight();

      if (this.regionBufferSize == 0) {
         this.rop3pixels(rop, source, fbm, destination);
      }
      else {
         // dx and dy move a point from source to destination.
         final int dx = dstX - source.getLeft();
         final int dy = dstY - source.getTop();
         this.bitBltArea.set(dstX, dstY, w, h);
         final int right = dstX + w;
         final int bottom = dstY + h;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= dstY) || ((t <= dstY) && (r <= dstX))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= dstY) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               if ((l < right) && (r > dstX)) {
                  this.intersection(this.bitBltArea, clip, this.bitBltClip);
                  // Checked before the offset below, which turns bitBltClip into the source
                  // rectangle.
                  final boolean last = this.bitBltClip.equals(this.bitBltArea);
                  // bitBltDest is the same object as lineStart, so this also moves the pen used by
                  // the line methods.
                  this.bitBltDest.set(this.bitBltClip.getLeft(), this.bitBltClip.getTop());
                  this.bitBltClip.offset(-dx, -dy);
                  this.rop3pixels(rop, this.bitBltClip, fbm, this.bitBltDest);

                  if (last) {
                     this.regionLastUsed = i;
                     break;
                  }
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }
      this.frameBuffer.newPixels(dstX, dstY, w, h);
   }

   /**
    * Compares the two nibbles of the byte; sign extension does not matter because only the low
    * four bits of the XOR are kept, so 0xCC and 0xAA give false and 0xF0 gives true.
    */
   static boolean hasOddNibbleParity(final byte aByte) {
      return (((aByte^(aByte>>>4))&0xf) != 0);
   }

   /**
    * Decides whether region index can be copied now in the overlapping screen-to-screen bitBlt. It
    * shifts the region by the copy offset and walks the other unfinished regions; if one overlaps
    * the shifted rectangle, copying this region would overwrite source pixels that region still
    * needs, so it waits. On success the region is marked finished and becomes the walk's start.
    */
   private boolean canDrawRegion(final int index, final int horizontalOffset, final int verticalOffset, final boolean[] disjoint) {
      if (disjoint[index]) {
         return false;
      }

      // bitBltClip is scratch here; bitBlt rewrites it after nextArea returns.
      this.bitBltClip.copyFrom(this.regionBuffer[index]);
      this.bitBltClip.offset(horizontalOffset, verticalOffset);

      final int l1 = this.bitBltClip.getLeft();
      final int t1 = this.bitBltClip.getTop();
      final int r1 = this.bitBltClip.getWidth() + l1;
      final int b1 = this.bitBltClip.getHeight() + t1;
      final int lastUsed = this.regionLastUsed;

      int i = lastUsed;
      while (i < this.regionBufferSize) {
         check: {
            if ((i == index) || disjoint[i]) {
               break check;
            }

            final Rect2 clip = this.regionBuffer[i];
            final int l2 = clip.getLeft();
            final int r2 = clip.getWidth() + l2;
            final int t2 = clip.getTop();
            final int b2 = clip.getHeight() + t2;

            if (i <= lastUsed) {
               if (t2 >= b1) {
                  break check;
               }
               if ((b2 <= t1) || ((t2 <= t1) && (r2 <= l1))) {
                  i = 0;
                  break check;
               }
            }
            else {
               if (b2 <= t1) {
                  break check;
               }
               if ((t2 >= b1) || ((b2 >= b1) && (l2 >= r1))) {
                  break;
               }
            }

            // Vertical overlap is settled by the band tests, so a column overlap means a conflict.
            if ((l2 < r1) && (r2 > l1)) {
               return false;
            }
         }

         if (i == 0) {
            i = lastUsed + 1;
         }
         else if (i <= lastUsed) {
            i--;
         }
         else {
            i++;
         }
      }

      // Marking it here is what keeps nextArea from returning the same region twice.
      disjoint[index] = true;
      this.regionLastUsed = index;

      return true;
   }

   /**
    * Draws the pending line from lineStart to lineEnd, where x - y is constant, as one diagonal
    * piece per clip rectangle it crosses. For each clip it finds where the line enters and leaves,
    * in the half-open form the coordinate-based drawDLine expects, and subtracts the piece from
    * the pixel count.
    */
   private void drawNWSEline() {
      final int x1 = this.lineEnd.getX();
      final int y1 = this.lineEnd.getY();
      final int x0 = this.lineStart.getX();
      final int y0 = this.lineStart.getY();
      final boolean leftToRight = x1 > x0;

      // Half-open bounding box of the covered pixels: a line going left and up from (10,10) to
      // (6,6) gives left 7, right 11, top 7, bottom 11.
      final int left = leftToRight ? x0 : x1 + 1;
      final int top = leftToRight ? y0 : y1 + 1;
      final int right = leftToRight ? x1 : x0 + 1;
      final int bottom = leftToRight ? y1 : y0 + 1;
      // A diagonal draws one pixel per column, so the box width is the pixel count.
      int remaining = right - left;
      final int lastUsed = this.regionLastUsed;

      int i = lastUsed;
      while (i < this.regionBufferSize) {
         final Rect2 clip = this.regionBuffer[i];
         final int l = clip.getLeft();
         final int r = l + clip.getWidth();
         final int t = clip.getTop();
         final int b = t + clip.getHeight();

         check: {
            if (i <= lastUsed) {
               if (t >= bottom) {
                  break check;
               }
               if ((b <= top) || ((t <= top) && (r <= left))) {
                  i = 0;
                  break check;
               }
            }
            else {
               if (b <= top) {
                  break check;
               }
               if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                  return;
               }
            }

            if ((l < right) && (r > left)) {
               // every point of the line has the same x - y
               final int d = x0 - y0;
               // Skips clips the diagonal misses although its box overlaps them: inside the clip x
               // - y runs from l - (b - 1) to (r - 1) - t, and d must fall in that range.
               if (((r - t) > d) && ((l - b) < d)) {
                  final boolean startPointInClipArea = clip.contains(x0, y0);
                  final boolean endPointInClipArea = clip.contains(x1, y1);

                  int startX;
                  int startY;
                  if (startPointInClipArea) {
                     startX = x0;
                     startY = y0;
                  }
                  else if (leftToRight) {
                     // Moving right and down, the line enters through the top edge at x = t + d
                     // when that lies right of l, else through the left edge at y = l - d; moving
                     // left and up it enters through the right edge at x = r - 1 or through the
                     // bottom edge at y = b - 1.
                     if ((l - t) < d) {
                        startX = t - y0 + x0;
                        startY = t;
                     }
                     else {
                        startY = l - x0 + y0;
                        startX = l;
                     }
                  }
                  else if ((r - b) < d) {
                     startX = r - 1;
                     startY = startX - x0 + y0;
                  }
                  else {
                     startY = b - 1;
                     startX = startY - y0 + x0;
                  }

                  // The end defaults to the clip's bottom-right corner; otherwise it is the
                  // exclusive point just past the edge the line leaves through, on x = r or y = b
                  // when moving right, and on x = l - 1 or y = t - 1 when moving left.
                  int endX = r;
                  int endY = b;
                  if (endPointInClipArea) {
                     endX = x1;
                     endY = y1;
                  }
                  else if (leftToRight) {
                     if ((r - b) < (x1 - y1)) {
                        endY = r - x1 + y1;
                     }
                     else {
                        endX = b - y1 + x1;
                     }
                  }
                  else if ((l - t) >= (x1 - y1)) {
                     endX = l - 1;
                     endY = endX - x1 + y1;
                  }
                  else {
                     endY = t - 1;
                     endX = endY - y1 + x1;
                  }

                  // Example: from (2,2) to (12,12) with a clip spanning x 5 to 20 and y 0 to 8,
                  // the line enters at (5,5) through the left edge and leaves at (8,8) through the
                  // bottom, drawing (5,5) to (7,7).
                  this.drawDLine(startX, startY, endX, endY);

                  if (endPointInClipArea) {
                     this.regionLastUsed = i;
                  }
                  // In the example remaining drops from 10 to 7.
                  remaining -= leftToRight ? endX - startX : startX - endX;
                  if (remaining <= 0) {
                     return;
                  }
               }
            }
         }

         if (i == 0) {
            i = lastUsed + 1;
         }
         else if (i <= lastUsed) {
            i--;
         }
         else {
            i++;
         }
      }
   }

   /**
    * Counterpart of drawNWSEline for lines where x + y is constant, going right and up or left and
    * down.
    */
   private void drawSWNEline() {
      final int x1 = this.lineEnd.getX();
      final int y1 = this.lineEnd.getY();
      final int x0 = this.lineStart.getX();
      final int y0 = this.lineStart.getY();
      final boolean leftToRight = x1 > x0;

      // Half-open box: moving right and up from (2,12) to (12,2) gives left 2, right 12, top 3,
      // bottom 13.
      final int left = leftToRight ? x0 : x1 + 1;
      final int top = leftToRight ? y1 + 1 : y0;
      final int right = leftToRight ? x1 : x0 + 1;
      final int bottom = leftToRight ? y0 + 1 : y1;
      int remaining = right - left;
      final int lastUsed = this.regionLastUsed;

      int i = lastUsed;
      while (i < this.regionBufferSize) {
         final Rect2 clip = this.regionBuffer[i];
         final int l = clip.getLeft();
         final int r = l + clip.getWidth();
         final int t = clip.getTop();
         final int b = t + clip.getHeight();

         check: {
            if (i <= lastUsed) {
               if (t >= bottom) {
                  break check;
               }
               if ((b <= top) || ((t <= top) && (r <= left))) {
                  i = 0;
                  break check;
               }
            }
            else {
               if (b <= top) {
                  break check;
               }
               if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                  return;
               }
            }

            if ((l < right) && (r > left)) {
               // every point of the line has the same x + y
               final int d = x0 + y0;
               // Skips clips whose corner sums place them wholly on one side of the line x + y =
               // d.
               if (((l + t) <= d) && ((r + b) > d)) {
                  final boolean startPointInClipArea = clip.contains(x0, y0);
                  final boolean endPointInClipArea = clip.contains(x1, y1);

                  int startX;
                  int startY;
                  if (startPointInClipArea) {
                     startX = x0;
                     startY = y0;
                  }
                  else if (leftToRight) {
                     // Moving right and up the line enters through the bottom edge at y = b - 1 or
                     // the left edge at x = l; moving left and down through the top edge at y = t
                     // or the right edge at x = r - 1.
                     if ((l + b) <= d) {
                        startY = b - 1;
                        startX = y0 - startY + x0;
                     }
                     else {
                        startY = x0 - l + y0;
                        startX = l;
                     }
                  }
                  else if ((r + t) > d) {
                     startX = x0 + (y0 - t);
                     startY = t;
                  }
                  else {
                     startX = r - 1;
                     startY = x0 - startX + y0;
                  }

                  int endX = r;
                  int endY = b;
                  if (endPointInClipArea) {
                     endX = x1;
                     endY = y1;
                  }
                  else if (leftToRight) {
                     // Moving right the exclusive end lies on x = r, or at y = t - 1 past the top;
                     // moving left on x = l - 1, or on y = b past the bottom.
                     if ((r + t) <= (x1 + y1)) {
                        endY = x1 - r + y1;
                     }
                     else {
                        endY = t - 1;
                        endX = y1 - endY + x1;
                     }
                  }
                  else if ((l + b) > (x1 + y1)) {
                     endX = l - 1;
                     endY = x1 - endX + y1;
                  }
                  else {
                     endX = y1 - b + x1;
                  }

                  // Example: (2,12) to (12,2), d = 14, clip spanning x 0 to 10 and y 0 to 20: the
                  // start is inside, and since r + t = 10 is at most 14 the end is (10,4), so
                  // pixels (2,12) to (9,5) are drawn and 8 of 10 are subtracted from remaining.
                  this.drawDLine(startX, startY, endX, endY);

                  if (endPointInClipArea) {
                     this.regionLastUsed = i;
                  }
                  remaining -= leftToRight ? endX - startX : startX - endX;
                  if (remaining <= 0) {
                     return;
                  }
               }
            }
         }

         if (i == 0) {
            i = lastUsed + 1;
         }
         else if (i <= lastUsed) {
            i--;
         }
         else {
            i++;
         }
      }
   }

   /**
    * Writes the overlap of r1 and r2 into result and returns true, or returns false and leaves
    * result untouched when they share no pixel. Every input is read before result is written, so
    * result may be r1 or r2.
    */
   private boolean intersection(final Rect2 r1, final Rect2 r2, final Rect2 result) {
      final int destLeft = Math.max(r1.getLeft(), r2.getLeft());
      final int destTop = Math.max(r1.getTop(), r2.getTop());
      final int destRight = Math.min(r1.getLeft() + r1.getWidth(), r2.getLeft() + r2.getWidth());
      final int destBottom = Math.min(r1.getTop() + r1.getHeight(), r2.getTop() + r2.getHeight());
      if ((destLeft < destRight) && (destTop < destBottom)) {
         result.set(destLeft, destTop, destRight - destLeft, destBottom - destTop);
         return true;
      }
      return false;
   }

   /**
    * Looks for a region canDrawRegion accepts, first from regionLastUsed upward, then from just
    * below it down to 0; canDrawRegion has already marked the returned one finished.
    */
   private Rect2 nextArea(final int horizontalOffset, final int verticalOffset, final boolean[] disjoint) {

      for (int i = this.regionLastUsed; i < this.regionBufferSize; i++) {
         if (this.canDrawRegion(i, horizontalOffset, verticalOffset, disjoint)) {
            return this.regionBuffer[i];
         }
      }
      for (int i = this.regionLastUsed - 1; i >= 0; i--) {
         if (this.canDrawRegion(i, horizontalOffset, verticalOffset, disjoint)) {
            return this.regionBuffer[i];
         }
      }
      return null;
   }

   /**
    * Installs the buffer as given; the previous one is not closed here, and the clip list is not
    * reset as makeFrameBuffer does.
    */
   public void SetFrameBuffer(final FrameBuffer fb) {
      this.frameBuffer = fb;
   }

   /**
    * Builds or returns the fill pattern: a solid line for a solid brush, otherwise the brush tiled
    * across scanLineWidth columns, one row per brush row, starting at brushOffset. It stays cached
    * until the brush, its offset or the solid brush color changes; a call with another
    * scanLineWidth still gets the cached array.
    */
   int[] buildDeepPattern(final int scanLineWidth) {
      if (this.deepPatternCache != null) {
         return this.deepPatternCache;
      }
      if (this.brush == null) {
         this.patternLength = scanLineWidth;
         // The solid case shares getSolidLine's array, which may be longer than scanLineWidth.
         return (this.deepPatternCache = GraphicsContext.getSolidLine(this.currentSolidBrushColor, scanLineWidth));
      }

      int[] line = this.deepBrushCache;

      final int height = this.brush.getHeight();
      final int lineSkip = this.brush.getLineSkip();
      final int rasterSize = height*lineSkip;

      // The buffer holds height rows of scanLineWidth ints and is reallocated only when too small,
      // so it may be longer than patternLength.
      if (line == null || line.length < scanLineWidth*height) {
         line = new int[scanLineWidth*height];
         this.deepBrushCache = line;
      }
      final int xOffset = this.brushOffset.getX();
      final int yOffset = this.brushOffset.getY();

      // Types 1 to 3 are read as index bitmaps and type 0 as a direct bitmap whose int pixels are
      // copied as they are.
      switch (this.brush.getType()) {
         case 1:
         case 2:
         case 3:
            final IndexBitmap ibuf = (IndexBitmap) this.brush;
            byte[] brush = ibuf.pixels;
            final byte[] palette = ibuf.getBytePalette();
            // A byte palette first remaps each index of the raster into a temporary copy, leaving
            // the brush's own pixels unchanged.
            if (palette != null) {
               final byte[] brushTemp = new byte[brush.length];
               for (int i = 0; i < rasterSize; i++) {
                  brushTemp[i] = palette[brush[i]&0xFF];
               }
               brush = brushTemp;
            }
            final ColorModel colorModel = this.frameBuffer.getTranslationColorModel();
            // An int palette turns indices straight into colors; without one, the frame buffer's
            // color model converts each index.
            final int[] ipalette = ibuf.getIntPalette();

            for (int iRow = 0; iRow < height; iRow++) {
               int x = xOffset;
               // Brush rows are rotated by the y offset: with height 8 and offset 3, pattern row 0
               // reads brush row 3 and row 5 reads brush row 0.
               int y = (yOffset + iRow)%height;
               int p = iRow*scanLineWidth;
               y *= lineSkip;
               if (ipalette != null) {
                  for (int iOffset = 0; iOffset < lineSkip; iOffset++) {
                     x %= lineSkip;
                     // Copies up to one brush stride per row, wrapping the column with x %
                     // lineSkip, and stops early when the scan line is narrower than the stride.
                     if (iOffset >= scanLineWidth) {
                        break;
                     }
                     line[p++] = ipalette[brush[y + x++]&0xFF];
                  }
               }
               else {
                  for (int iOffset = 0; iOffset < lineSkip; iOffset++) {
                     x %= lineSkip;
                     if (iOffset >= scanLineWidth) {
                        break;
                     }

                     line[p++] = colorModel.getRGB(brush[y + x++]);
                  }
               }

               // repeat the first brush row across the rest of the scan line
               for (int iOffset = lineSkip; iOffset < scanLineWidth; iOffset *= 2) {
                  // Doubling copy: with a stride of 8 and scanLineWidth 20, the first 8 values are
                  // copied to column 8, then a copy of 16 at column 16 is cut to 4, filling all
                  // 20.
                  System.arraycopy(line, iRow*scanLineWidth, line, iRow*scanLineWidth + iOffset, Math.min(iOffset, scanLineWidth - iOffset));
               }
            }
            break;
         // Direct bitmap: values are copied without translation, with the same offset, wrap and
         // doubling as above.
         case 0:
            final DirectBitmap dbuf = (DirectBitmap) this.brush;
            final int[] dData = dbuf.pixels;

            for (int iRow = 0; iRow < height; iRow++) {
               int x = xOffset;
               int y = (yOffset + iRow)%height;
               int p = iRow*scanLineWidth;
               y *= lineSkip;
               for (int iOffset = 0; iOffset < lineSkip; iOffset++) {
                  x %= lineSkip;
                  if (iOffset >= scanLineWidth) {
                     break;
                  }

                  line[p++] = dData[y + x++];
               }

               for (int iOffset = lineSkip; iOffset < scanLineWidth; iOffset *= 2) {
                  System.arraycopy(line, iRow*scanLineWidth, line, iRow*scanLineWidth + iOffset, Math.min(iOffset, scanLineWidth - iOffset));
               }
            }
            break;
      }

      // Records the tile length of the pattern just built.
      this.patternLength = scanLineWidth*height;
      this.deepPatternCache = line;
      return line;
   }

   /**
    * Fills rectangle with the current brush, split over the clip list by the usual walk; with no
    * clip list it fills the rectangle as blockFillUnclipped clamps it. This method itself reports
    * no dirty rectangle.
    */
   public void blockFillClipped(final Rect2 rectangle) {
      if (this.frameBuffer == null) {
         return;
      }
      if (this.regionBufferSize == 0) {
         this.blockFillUnclipped(rectangle);
      }
      else {
         final int brushLeft = rectangle.getLeft();
         final int brushTop = rectangle.getTop();
         final int width = rectangle.getWidth();
         final int height = rectangle.getHeight();
         final int brushRight = width + brushLeft;
         final int brushBottom = height + brushTop;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= brushBottom) {
                     break check;
                  }
                  if ((b <= brushTop) || ((t <= brushTop) && (r <= brushLeft))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= brushTop) {
                     break check;
                  }
                  if ((t >= brushBottom) || ((b >= brushBottom) && (l >= brushRight))) {
                     break;
                  }
               }

               if ((l < brushRight) && (r > brushLeft)) {
                  // clippedBlock is also lineRectangle, bitBltArea and trickClip;
                  // blockFillUnclipped may shrink it in place before the equality test below.
                  this.intersection(rectangle, clip, this.clippedBlock);
                  this.blockFillUnclipped(this.clippedBlock);

                  if (this.clippedBlock.equals(rectangle)) {
                     this.regionLastUsed = i;
                     break;
                  }
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }
   }

   /**
    * Clamps rectangle to the frame buffer by changing it in place, so the caller's rectangle is
    * modified, then asks the frame buffer to fill it.
    */
   public void blockFillUnclipped(final Rect2 rectangle) {
      if (this.frameBuffer == null) {
         return;
      }
      final int fbHeight = this.frameBuffer.getHeight();
      final int fbWidth = this.frameBuffer.getWidth();
      if (rectangle.getLeft() < 0) {
         rectangle.setLeft(0);
      }
      if (rectangle.getTop() < 0) {
         rectangle.setTop(0);
      }
      if ((rectangle.getLeft() + rectangle.getWidth()) > fbWidth) {
         rectangle.setWidth(fbWidth - rectangle.getLeft());
      }
      if ((rectangle.getTop() + rectangle.getHeight()) > fbHeight) {
         rectangle.setHeight(fbHeight - rectangle.getTop());
      }

      this.frameBuffer.fill(rectangle.getLeft(), rectangle.getTop(), rectangle.getWidth(), rectangle.getHeight());
   }

   /**
    * After close every drawing call returns early until a new buffer is made or set.
    */
   public void close() {
      if (this.frameBuffer != null) {
         this.frameBuffer.close();
         this.frameBuffer = null;
      }
   }

   /**
    * Passes renderBitmap and the destination rectangle, or each of its pieces inside the clip
    * list, to the frame buffer's copyPixels; the rectangle is not clamped here and no dirty report
    * follows.
    */
   public void copyPixels(final android.graphics.Bitmap renderBitmap, final Rect2 destinationRectangle) {
      if (this.frameBuffer == null) {
         return;
      }
      if (this.regionBufferSize == 0) {
         this.frameBuffer
            .copyPixels(renderBitmap, destinationRectangle.getLeft(), destinationRectangle.getTop(), destinationRectangle.getWidth(), destinationRectangle.getHeight());
      }
      else {
         final int destinationX = destinationRectangle.getLeft();
         final int destinationY = destinationRectangle.getTop();
         final int w = destinationRectangle.getWidth();
         final int h = destinationRectangle.getHeight();
         final int right = w + destinationX;
         final int bottom = h + destinationY;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= destinationY) || ((t <= destinationY) && (r <= destinationX))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= destinationY) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               if ((l < right) && (r > destinationX)) {
                  this.intersection(destinationRectangle, clip, this.clippedBlock);
                  this.frameBuffer.copyPixels(renderBitmap, this.clippedBlock.getLeft(), this.clippedBlock.getTop(), this.clippedBlock.getWidth(), this.clippedBlock.getHeight());

                  if (this.clippedBlock.equals(destinationRectangle)) {
                     this.regionLastUsed = i;
                     break;
                  }
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }
   }

   /**
    * Asks the frame buffer to flush; does nothing without one.
    */
   public void flushDisplay() {
      if (this.frameBuffer != null) {
         this.frameBuffer.flush();
      }
   }

   /**
    * Fixed at false.
    */
   public boolean getAllowGridPainterTwo() {
      return false;
   }

   public Bitmap getBitmap() {
      return (this.frameBuffer == null) ? null : this.frameBuffer.asBitmap();
   }

   /**
    * Returns the stored rectangle itself, so setting its fields changes the clip; call
    * setClipRegionSize first so the slot exists and is counted.
    */
   public Rect2 getClipRegionArea(final int index) {
      return this.regionBuffer[index];
   }

   public int getColorMode() {
      return this.colorMode;
   }

   public ColorModel getCurrentColorModel() {
      return (this.frameBuffer == null) ? null : this.frameBuffer.getTranslationColorModel();
   }

   public FrameBuffer getFrameBuffer() {
      return this.frameBuffer;
   }

   public Bitmap getPixels(final Rect2 area) {
      if (this.frameBuffer == null) {
         return null;
      }

      final Bitmap result = this.frameBuffer.getPixels(area);

      // The returned index bitmap has its palette cleared, so its pixels are raw indices.
      if (result instanceof IndexBitmap) {
         // The palette should  not be used
         result.setPalette((byte[]) null);
      }
      return result;
   }

   public Size getSize() {
      return this.size;
   }

   public Point2 getWireState() {
      return this.wireState;
   }

   public boolean isTextOpaque() {
      return this.textIsOpaque;
   }

   /**
    * Creates the frame buffer for the given size and rendering flags, keeping the current one when
    * nothing relevant changed. A new buffer is made only for deep color without OpenGL rendering;
    * otherwise frameBuffer stays null and drawing is skipped. Either way the size is recorded and
    * the clip list is reset.
    */
   public void makeFrameBuffer(final int width, final int height, final MobileSessionCanvas rdpCanvas, final boolean bOpenGlRenderingLocalCopy,
      final boolean bDoubleBufferLvbLocalCopy) {

      boolean isDeep = this.colorMode > 3;
      // The buffer is replaced when absent or when width, height, color depth, double buffering or
      // OpenGL rendering differ; the flags are compared with the values saved by the previous
      // call.
      if ((this.frameBuffer == null) || (width != this.frameBuffer.getWidth()) || (height != this.frameBuffer.getHeight()) || (isDeep != this.frameBuffer.isDeep()) ||
         (bDoubleBufferLvbLocalCopy != this.bDoubleBufferLvb) || (bOpenGlRenderingLocalCopy != this.bOpenGlRendering)) {
         // Free the current buffer and get a new one of the required type
         if (this.frameBuffer != null) {
            this.frameBuffer.close();
            this.frameBuffer = null;
         }

         if (isDeep && !bOpenGlRenderingLocalCopy) {
            if (bDoubleBufferLvbLocalCopy) {
               FlipChainFrameBuffer flipChainFrameBuffer = null;

               // Double buffering wraps two direct buffers, numbered 0 and 1, in a flip chain, and
               // the canvas is given that chain.
               flipChainFrameBuffer = new FlipChainFrameBuffer(width, height, this, rdpCanvas);
               this.frameBuffer = flipChainFrameBuffer;

               flipChainFrameBuffer.AddUnderlyingFrameBuffer(new DirectFrameBuffer(width, height, this, rdpCanvas, true, 0));
               flipChainFrameBuffer.AddUnderlyingFrameBuffer(new DirectFrameBuffer(width, height, this, rdpCanvas, true, 1));

               rdpCanvas.setFrameBuffer(flipChainFrameBuffer);
            }
            else {
               // Single buffering uses one direct buffer, and the canvas, if any, is told it has
               // no frame buffer.
               this.frameBuffer = new DirectFrameBuffer(width, height, this, rdpCanvas, false, -1);

               if (rdpCanvas != null) {
                  rdpCanvas.setFrameBuffer(null);
               }
            }
            // The remembered refresh rate carries over to the new buffer.
            this.frameBuffer.setRefreshRate(this.refreshRate);
         }
      }
      this.size.setSize(width, height);
      // Resetting the clip list also gives an offscreen context its full-buffer clip at the new
      // size.
      this.setClipRegionSize(0);

      // Saved after the comparison so the next call compares against this call's flags.
      this.bOpenGlRendering = bOpenGlRenderingLocalCopy;
      this.bDoubleBufferLvb = bDoubleBufferLvbLocalCopy;
   }

   /**
    * Moves the pen without drawing; the line methods draw from it.
    */
   public void moveLineStartBy(final int dx, final int dy) {
      this.lineStart.offset(dx, dy);
   }

   public void moveLineStartTo(final Point2 point) {
      this.lineStart.copyFrom(point);
   }

   public void paletteChanged() {
   }

   public void resetOpaqueText() {
      this.textIsOpaque = false;
   }

   /**
    * Copies renderBitmap from its top-left corner into destination with a plain source copy,
    * ignoring the clip list, and reports destination as changed.
    */
   public void restorePixels(final Rect2 destination, final Bitmap renderBitmap) {
      if (this.frameBuffer == null) {
         return;
      }
      this.rop3pixels(GraphicsContext.ROP3_SRC, destination.getLeft(), destination.getTop(), destination.getWidth(), destination.getHeight(), renderBitmap, 0, 0);
      this.frameBuffer.newPixels(destination.getLeft(), destination.getTop(), destination.getWidth(), destination.getHeight());
   }

   /**
    * Takes ownership of brush: the previous brush is released before the new one is stored, and
    * the cached pattern is dropped.
    */
   public void setBrush(final Bitmap brush) {
      if (this.brush != null) {
         this.brush.release();
      }
      this.brush = brush;
      this.deepPatternCache = null;
   }

   /**
    * The offset is copied, so later changes to the argument do not affect the brush.
    */
   public void setBrushOffset(final Point2 brushOffset) {
      this.brushOffset.copyFrom(brushOffset);
      this.deepPatternCache = null;
   }

   /**
    * Sets how many regionBuffer entries form the clip list, growing the array as needed; for an
    * offscreen context with a buffer, 0 becomes one rectangle covering the buffer.
    */
   public void setClipRegionSize(int rectangleCount) {
      if (rectangleCount == 0 && this.isOffscreen && (this.frameBuffer != null)) {
         this.regionBuffer[0].set(0, 0, this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
         rectangleCount = 1;
      }
      this.regionBufferSize = rectangleCount;

      // Keeps regionLastUsed a valid starting index: shrinking the list to 2 with regionLastUsed 3
      // resets it to 0.
      if (rectangleCount <= this.regionLastUsed) {
         this.regionLastUsed = 0;
      }

      // With four slots and a count of 6, slots 0 to 3 keep their rectangles and 4 and 5 get new
      // ones; the array never shrinks.
      if (this.regionBuffer.length < this.regionBufferSize) {
         final Rect2[] newRects = new Rect2[this.regionBufferSize];

         System.arraycopy(this.regionBuffer, 0, newRects, 0, this.regionBuffer.length);

         for (int i = this.regionBuffer.length; i < this.regionBufferSize; i++) {
            newRects[i] = new Rect2();
         }

         this.regionBuffer = newRects;
      }
   }

   /**
    * Only modes 4 and 5 are accepted; any other mode leaves colorMode unchanged and returns false.
    */
   public boolean setColorMode(final int mode) {

      final boolean isDeepColor = ((mode == 4) || (mode == 5));
      if (isDeepColor) {
         this.colorMode = mode;
      }
      return isDeepColor;

   }

   /**
    * Turns a 1-based line code into a ternary raster code by spreading its four bits: bit 0 gives
    * 0x05, bit 1 0x0A, bit 2 0x50 and bit 3 0xA0. For example 13 gives mode 12 and 0xF0, which is
    * -16 as a byte; 1 gives 0 and 16 gives 0xFF.
    */
   public void setLineRop(final byte rop2) {
      final int mode = rop2 - 1;
      this.lineRopCode = (byte) ((mode&3)*5 | (mode&(3 << 2))*20);
   }

   public void setPaletteEntry(final int index, final int color) {
      if (this.frameBuffer == null) {
         return;
      }
      this.frameBuffer.setPaletteEntry(index, color);
   }

   /**
    * Applies the rate to the current buffer at once and remembers it for buffers made later.
    */
   public void setRefreshRate(final int refreshRateMillisecs) {
      this.refreshRate = refreshRateMillisecs;
      if (this.frameBuffer != null) {
         this.frameBuffer.setRefreshRate(refreshRate);
      }
   }

   /**
    * Allowed only before a frame buffer exists; afterwards the size follows makeFrameBuffer.
    */
   public void setSize(final Size newSize) {
      if (this.frameBuffer != null) {
         throw new IllegalStateException("Setting size of context with framebuffer");
      }
      this.size.setSize(newSize);
   }

   public void setWireState(final Point2 wireState) {
      this.wireState.copyFrom(wireState);
   }

   /**
    * Draws glyph data transparently in destination, cut to the clip list if one is set, and
    * reports the whole destination as changed.
    */
   public void textBitblt(final Rect2 destination, final byte[] glyphs) {
      if (this.frameBuffer == null) {
         return;
      }

      final int destinationX = destination.getLeft();
      final int destinationY = destination.getTop();
      final int w = destination.getWidth();
      final int h = destination.getHeight();

      if (this.regionBufferSize == 0) {
         this.glyphBltTransparent(destinationX, destinationY, w, h, glyphs);
      }
      else {
         final int right = destinationX + w;
         final int bottom = destinationY + h;
         final int lastUsed = this.regionLastUsed;

         int i = lastUsed;
         while (i < this.regionBufferSize) {
            final Rect2 clip = this.regionBuffer[i];
            final int l = clip.getLeft();
            final int r = clip.getWidth() + l;
            final int t = clip.getTop();
            final int b = clip.getHeight() + t;

            check: {
               if (i <= lastUsed) {
                  if (t >= bottom) {
                     break check;
                  }
                  if ((b <= destinationY) || ((t <= destinationY) && (r <= destinationX))) {
                     i = 0;
                     break check;
                  }
               }
               else {
                  if (b <= destinationY) {
                     break check;
                  }
                  if ((t >= bottom) || ((b >= bottom) && (l >= right))) {
                     break;
                  }
               }

               if ((l < right) && (r > destinationX)) {
                  // When destination reports that it contains its own right-bottom point this
                  // index is remembered, and if it also contains its top-left point the glyphs are
                  // drawn with bounds clamping only and the walk stops.
                  if (destination.contains(right, bottom)) {
                     this.regionLastUsed = i;

                     if (destination.contains(destinationX, destinationY)) {
                        this.glyphBltTransparent(destinationX, destinationY, w, h, glyphs);
                        break;
                     }
                  }

                  // Otherwise the frame buffer limits the glyphs to this clip rectangle and the
                  // walk moves on.
                  this.glyphBltTransparent(destinationX, destinationY, w, h, glyphs, clip);
               }
            }

            if (i == 0) {
               i = lastUsed + 1;
            }
            else if (i <= lastUsed) {
               i--;
            }
            else {
               i++;
            }
         }
      }
      this.frameBuffer.newPixels(destinationX, destinationY, w, h);
   }

   /**
    * Flips the opaque flag; resetOpaqueText sets it back to false.
    */
   public void toggleOpaqueText() {
      this.textIsOpaque = !this.textIsOpaque;
   }

   /**
    * The use methods pick which stored color becomes activeColor; call the matching one after
    * changing that color for the change to take effect.
    */
   public void useLineColor() {
      this.activeColor = this.currentLineColor;
   }

   public void useSolidColor() {
      this.activeColor = this.currentSolidColor;
   }

   public void useTextBgColor() {
      this.activeColor = this.currentTextBgColor;
   }

   public void useTextColor() {
      this.activeColor = this.currentTextColor;
   }
}
