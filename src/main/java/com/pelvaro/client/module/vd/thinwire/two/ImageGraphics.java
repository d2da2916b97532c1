/*
 * Reads thinwire drawing commands from a TwTwoReadStream and applies them to a GraphicsContext:
 * raster-op block transfers with or without a source bitmap, cached-bitmap trick blits (optionally
 * clipped), pattern and solid brush selection, and screen-to-screen copies. Each public cmd method
 * reads its operands in a fixed order, and that order must match the command layout or later reads
 * go out of step. The scratch objects bltRect, bltPoint, trickOrigin, trickClip and brushOffset
 * are reused on every call, so an instance carries per-command state and calls must not
 * interleave. When srcBitblt finds no source bitmap, it asks the server to redraw the area through
 * the driver given to setWinstationDriver.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;
import app.geometry.Rect2;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.LogHelper;

import java.io.IOException;

public final class ImageGraphics
{
   /**
    * Bit in the pattern-brush flags byte showing that a brush offset follows in the stream.
    */
   private static final int BRUSH_OFFSET_FLAG = 2;

   private final OffScreenGraphics offscreen;
   /**
    * Stays null until setWinstationDriver is called; while null, srcBitblt sends no redraw request
    * when the source is missing.
    */
   private WinstationDriver wd;

   private final Point2 trickOrigin = new Point2();

   private final Rect2 trickClip = new Rect2();

   public ImageGraphics(OffScreenGraphics offscreen)
   {
      this.offscreen = offscreen;
   }

   /**
    * Used when the raster op ignores the source, so only the destination rectangle is read and the
    * op is applied to dest.
    */
   private void noSrcBitblt(byte rop, GraphicsContext dest,
                            TwTwoReadStream stream) throws IOException
   {
      stream.readRectangle(bltRect);
      dest.bitBlt(rop, bltRect);
   }

   /**
    * Compares each bit of the raster op with the bit two places higher; the op depends on the
    * source only when some pair differs. For example, 0xCC gives 0xCC ^ 0x33 = 0xFF, and masking
    * with 0x33 leaves 0x33, so a source is used. For 0xF0, 0xF0 ^ 0x3C = 0xCC, and masking leaves
    * 0, so none is used. Sign extension of the byte does not matter because the mask keeps only
    * bits 0 to 5.
    */
   private static boolean ropUsesSource(byte rop)
   {
      return ((rop ^ (rop >>> 2)) & 0x33) != 0;
   }

   private void srcBitblt(byte rop, GraphicsContext context,
                          TwTwoReadStream stream, MemoryCache cache) throws IOException
   {
      Bitmap src = null;

      // Flag bits are 0x01 for a cached remote bitmap, 0x02 for a following clip rectangle and
      // 0x04 for an offscreen surface id. The surface id is checked first and wins over 0x01.
      int flags = stream.readUInt1();
      boolean remoteSource = (flags & 0x01) != 0;
      boolean clipped = (flags & 0x02) != 0;
      boolean useOffscreenId = (flags & 0x04) != 0;

      if (useOffscreenId)
      {
         int offscreenId = stream.readUInt2();
         GraphicsContext surface = offscreen.getSurface(offscreenId);
         if (surface != null)
         {
            src = surface.getBitmap();
            if (src == null)
            {
               // The surface exists but has no bitmap, so only the size is kept; the redraw
               // request below then covers the surface's size.
               bltRect.setSize(surface.getSize());
            }
         }
         else
         {
            // Unknown surface id: the whole target context's size is used for the redraw request.
            bltRect.setSize(context.getSize());
         }
      }
      else if (remoteSource)
      {
         src = stream.readCachedBitmapCommand(cache);
      }
      else
      {
         src = stream.readBitmapCommand(cache);
      }

      // An explicit clip rectangle overrides the source bounds. Without one, the full source
      // bitmap is used from 0,0. With neither, bltRect keeps the size set above.
      if (clipped)
      {
         stream.readAbsoluteRectangle(bltRect);
      }
      else if (src != null)
      {
         bltRect.set(0, 0, src.getWidth(), src.getHeight());
      }

      // The destination point is read even when no source was found, so the stream stays aligned
      // for the next command.
      stream.readCoordinate(bltPoint);

      if (src != null)
      {
         context.bitBlt(rop, bltRect, src, bltPoint);
      }
      else
      {
         // No source bitmap is available, so ask the server to redraw the area.
         if (wd != null)
         {
            wd.writePacketRedraw(bltPoint.getX(), bltPoint.getY(),
                                 bltRect.getWidth(), bltRect.getHeight());
         }
      }
   }


   public void cmdBitblt(
      GraphicsContext surface, TwTwoReadStream stream, MemoryCache cache
   ) throws IOException {
      // The raster op comes first and decides which operand layout follows.
      final byte rop = stream.readByte();

      if (ropUsesSource(rop)) {
         srcBitblt(rop, surface, stream, cache);
      } else {
         noSrcBitblt(rop, surface, stream);
      }
   }




   private final Point2 bltPoint = new Point2();


   private final Rect2 bltRect = new Rect2();

   public void cmdBitbltTrick(
      GraphicsContext context,
      TwTwoReadStream stream,
      MemoryCache cache,
      Region dirtyRectangles
   ) throws IOException {
      // The handle and origin are read before the settings check, so they are consumed in every
      // bitmap mode.
      final int cacheHandle = stream.readUInt2();
      stream.readCoordinate(trickOrigin);


      // In DROP and TEST modes no bitmap is fetched or drawn and no dirty rectangle is added.
      if (     (ReceiverConfigHolder.getSettings().getTwBitmapsValue() != ReceiverConfigFile.TwBitmapsBehavior.DROP)
           &&  (ReceiverConfigHolder.getSettings().getTwBitmapsValue() != ReceiverConfigFile.TwBitmapsBehavior.TEST)
         )
      {
         final Bitmap bitmap = stream.readBitmap(cache, cacheHandle, true);

         if (LogHelper.shouldLog(4, 8200L)) {
            LogHelper.debug(8200L,
                    "BITBLTTRICK: cache handle: " + cacheHandle + ", destination: "
                            + trickOrigin.getX() + "x" + trickOrigin.getY() + ", size: "
                            + bitmap.getWidth() + "x" + bitmap.getHeight());
         }

         if (ReceiverConfigHolder.getSettings().getTwBitmapsValue() == ReceiverConfigFile.TwBitmapsBehavior.OUTLINE)
            bitmap.drawOutline(ReceiverConfigHolder.getSettings().getTwBitmapsOutlineColorArgbValue(), ReceiverConfigHolder.getSettings().getTwBitmapsOutlineWidthValue());


         context.bitbltTrick(trickOrigin, bitmap);

         if (dirtyRectangles != null)
         {
            // The dirty rectangle has exclusive right and bottom edges: origin (10,20) with a
            // 32x16 bitmap adds (10,20)-(42,36).
            dirtyRectangles.Add(
                    trickOrigin.getX(), trickOrigin.getY(),
                    trickOrigin.getX() + bitmap.getWidth(),
                    trickOrigin.getY() + bitmap.getHeight()
            );

            if (LogHelper.shouldLog(2, 8L))
                LogHelper.verbose(8L,
                        "cmdBitBltTrick(): Adding rect " +
                                trickOrigin.getX() + "," + trickOrigin.getY() + "-" +
                                (trickOrigin.getX() + bitmap.getWidth()) + "," + (trickOrigin.getY() + bitmap.getHeight()) + "[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"
                );


            if (LogHelper.shouldLog(2, 8L))
                LogHelper.verbose(8L, "cmdBitBltTrick(): new dirty region: " + dirtyRectangles.toString() + ", " + dirtyRectangles.toStringDetails(true));
        }
      }
   }

   public void cmdBitbltTrickPartial(
      GraphicsContext context,
      TwTwoReadStream stream,
      MemoryCache cache,
      Region dirtyRectangles
   ) throws IOException {
      // The clip rectangle precedes the cache handle and origin on the wire.
      stream.readAbsoluteRectangle(trickClip);

      final int cacheHandle = stream.readUInt2();
      stream.readCoordinate(trickOrigin);


      if (LogHelper.shouldLog(3, 8L)) {
         LogHelper.debug(8L,
                 "BitBltTrick Partial: cache handle: " + cacheHandle + ", destination: "
                         + trickOrigin.getX() + "x" + trickOrigin.getY() + ", clipping rect: "
                         + trickClip.getLeft() + "," + trickClip.getTop() + "-"
                         + (trickClip.getLeft() + trickClip.getWidth()) + ","
                         + (trickClip.getTop() + trickClip.getHeight())
                         + " (" + trickClip.getWidth() + "x" + trickClip.getHeight() + ")");
      }

      if (
          (ReceiverConfigHolder.getSettings().getTwBitmapsValue() != ReceiverConfigFile.TwBitmapsBehavior.DROP)
          &&
          (ReceiverConfigHolder.getSettings().getTwBitmapsValue() != ReceiverConfigFile.TwBitmapsBehavior.TEST)
         )
      {
         final Bitmap bitmap = stream.readBitmap(cache, cacheHandle, true);

         if (ReceiverConfigHolder.getSettings().getTwBitmapsValue() == ReceiverConfigFile.TwBitmapsBehavior.OUTLINE)
            bitmap.drawOutline(ReceiverConfigHolder.getSettings().getTwBitmapsOutlineColorArgbValue(), ReceiverConfigHolder.getSettings().getTwBitmapsOutlineWidthValue());


         context.bitbltTrick(trickOrigin, trickClip, bitmap);

         if (dirtyRectangles != null)
         {
            // Only the clip's width and height are used here, anchored at trickOrigin and not at
            // the clip's own corner: origin (5,5) with an 8x4 clip adds (5,5)-(13,9).
            dirtyRectangles.Add(
                    trickOrigin.getX(), trickOrigin.getY(),
                    trickOrigin.getX() + trickClip.getWidth(),
                    trickOrigin.getY() + trickClip.getHeight()
            );

            if (LogHelper.shouldLog(2, 8L))
                LogHelper.verbose(8L,
                        "cmdBitbltTrickPartial(): Adding rect " +
                                trickOrigin.getX() + "," + trickOrigin.getY() + "-" +
                                (trickOrigin.getX() + trickClip.getWidth()) + "," + (trickOrigin.getY() + trickClip.getHeight()) + "[" + trickClip.getWidth() + "x" + trickClip.getHeight() + "]"
                );
        }
      }
   }


   private final Point2 brushOffset = new Point2();

   public void cmdNewPatternBrush(GraphicsContext context, TwTwoReadStream stream, MemoryCache cache)
       throws IOException
   {


      // Bit 0x01 selects a brush from the cache instead of one sent inline.
      int flags = stream.readUInt1();
      boolean clipped = (flags & BRUSH_OFFSET_FLAG) != 0;
      boolean remote = (flags & 0x01) != 0;

      Bitmap pattern =
          remote
          ? stream.readCachedBrushCommand(cache)
          : stream.readBrushCommand(cache);

      // Without the flag, no offset is read and setBrushOffset is not called.
      if (clipped)
      {
         stream.readUIntXY(brushOffset);
         context.setBrushOffset(brushOffset);
      }

      context.setBrush(pattern);
   }

   public void cmdNewSolidBrush(GraphicsContext context, TwTwoReadStream stream)
       throws IOException {
      // The colour mode sets the width of the colour value: modes 1 to 3 read one byte, mode 4 a
      // 16-bit RGB value and mode 5 a full RGB value. Any other mode reads nothing and sets no
      // colour.
      int colorMode = context.getColorMode();
      switch (colorMode) {
         case 1:
         case 2:
         case 3:
            context.setSolidBrushColor(stream.readByte());
            break;
         case 4:
            context.setSolidBrushColor(stream.readRGB16());
            break;
         case 5:
            context.setSolidBrushColor(stream.readRGB());
            break;
      }

   }

   public void cmdScrToScrBitblt(GraphicsContext context, TwTwoReadStream stream, MemoryCache cache)
       throws IOException
   {
      byte rop = stream.readByte();
      stream.readRectangle(bltRect);
      stream.readCoordinate(bltPoint);

      // No source bitmap is involved: the rectangle is copied within the same context to the
      // destination point.
      context.bitBlt(rop, bltRect, bltPoint);
   }

   /**
    * May be called at any time; srcBitblt uses the driver current at the moment a source is
    * missing.
    */
   public void setWinstationDriver(WinstationDriver wd)
   {
      this.wd = wd;
   }
}
