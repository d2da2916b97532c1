/*
 * Turns cursor bitmaps, given as an image plus a mask, into Android PointerIcon objects. When the
 * system-pointer setting is on, getCursor packs the lower 32×32 pixels of the mask (or of the
 * image when there is no mask) into 128 bytes. It sums a band of those bytes and maps known sums
 * to system pointer types. Otherwise, or for an unknown sum, getCustomCursor builds an ARGB
 * bitmap. Colour images without inverted pixels (masked but nonzero) keep their colours, while the
 * others are reduced to black and white at the median brightness and recoloured against their
 * neighbours; monoPixels and colorCounts are instance scratch buffers rewritten on each call.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;

import app.receiver.ReceiverConfigHolder;

import android.content.Context;
import android.view.PointerIcon;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.util.LogFacade;

import java.util.Arrays;

final class PointerUtil_Android extends PointerUtil
{
    /**
     * The value every lookup here returns when no system pointer matches.
     */
    private static final int INVALID_CURSOR = -2;

    /**
     * Upper bound compared with the opaque pixel count before the colour-keeping route is chosen.
     */
    private static final int MAX_COLORS = 0x1000000;
    /**
     * Scratch buffer of 128 bytes, which is 32×32 bits, rewritten by each getCursorID call;
     * concurrent calls on one instance would share it.
     */
    private final transient byte[] monoPixels = new byte[128];
    /**
     * 256-bin brightness histogram reused by all reduceImage overloads.
     */
    private int[] colorCounts = new int[256];
    /**
     * Used for every PointerIcon.getSystemIcon call.
     */
    private Context m_context;

    /**
     * Package-visible wrapper around the private luma helper; PointerAttributes uses it to fill
     * its histogram.
     */
    static int pixelBrightness(final int pixelValue)
    {
        return PointerUtil_Android.brightness(pixelValue);
    }

    /**
     * Returns a PointerIcon system type for a cursor 32 wide and 32 or 64 high, or -2 when no
     * system pointer applies. Only the mask is inspected when one is given; the image is used only
     * when there is no mask.
     */
    private int getCursorID(final Bitmap image, final Bitmap mask)
    {
        final Bitmap m = (mask != null) ? mask : image;

        final int h = m.getHeight();
        final int w = m.getWidth();
        // Any other size gives -2, so getCursor falls through to a custom cursor; for example
        // 32×48 returns -2 here.
        if (w != 32 || (h != 32 && h != 64))
        {
            return -2;
        }

        switch (m.getType())
        {
            case 0:
                // w*h is passed so the packer starts at the last 1024 pixels: 1024 for 32×32 gives
                // offset 0, and 2048 for 32×64 gives offset 1024, the lower half.
                return getCursorID((DirectBitmap) m, w * h);
            case 1:
            case 2:
            case 3:
                return getCursorID((IndexBitmap) m, w * h);
        }

        // The exception is caught in getCursor, which then returns the empty cursor without trying
        // a custom cursor.
        throw new IllegalArgumentException("Unrecognised type of mask image: " + m);
    }

    /**
     * Entry point for bitmap cursors; scale enlarges the bitmap when it exceeds 1.1 and always
     * multiplies the hotspot.
     */
    @Override
    public PointerIcon getCursor(final Bitmap image, final Bitmap mask, final ColorModel model, final Point2 hotspot, final float scale)
    {
        try
        {
            final int id;
            // The setting is read on each call, so a change takes effect with the next cursor.
            if (this.shouldTrySystemPointers())
            {
                id = this.getCursorID(image, mask);
            }
            else
            {
                id = -2;
            }

            // getSystemIcon takes the type value returned by the lookup; -2 sends the bitmaps to
            // getCustomCursor instead.
            return (id != -2) ? PointerIcon.getSystemIcon(m_context, id) : getCustomCursor(image, mask, model, hotspot, scale);
        }
        catch (Exception e)
        {
            // Any exception, such as a failed cast or the unknown-type error from getCursorID,
            // yields the shared empty cursor.
            return PointerUtil.emptyCursor;
        }
    }

    /**
     * Thresholds a direct-colour image into a 0/1 index bitmap at the median brightness of its
     * unmasked pixels. Masked pixels are thresholded too but do not affect the median. The caller
     * owns the returned bitmap and releases it.
     */
    private IndexBitmap reduceImage(final DirectBitmap image, final IndexBitmap mask)
    {
        final int[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;

        final int w = image.getWidth();
        final int h = image.getHeight();

        final int length = w * h;

        // colorCounts is shared with the other reduceImage overloads, so it is cleared before
        // counting.
        Arrays.fill(this.colorCounts, 0);
        int total = 0;

        for (int i = 0; i < length; ++i)
        {
            if (maskPixels[i] == 0)
            {
                this.colorCounts[PointerUtil_Android.brightness(pixels[i])]++;
                total++;
            }
        }

        final IndexBitmap result = IndexBitmap.make(w, h);
        final byte[] resultPixels = result.pixels;
        final int median = PointerUtil_Android.findMedian(this.colorCounts, total);

        for (int i = 0; i < length; ++i)
        {
            // Pixels darker than the median become index 0 and the rest index 1; with monoPalette
            // these are black and white.
            resultPixels[i] = (PointerUtil_Android.brightness(pixels[i]) < median) ? (byte) 0 : 1;
        }

        return result;
    }

    /**
     * Same median threshold as the direct overload, but each pixel's brightness comes from the
     * image's own int palette through its index.
     */
    private IndexBitmap reduceImage(final IndexBitmap image, final IndexBitmap mask)
    {
        final byte[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;
        final int[] palette = image.getIntPalette();

        final int w = image.getWidth();
        final int h = image.getHeight();

        final int length = w * h;

        Arrays.fill(this.colorCounts, 0);
        int total = 0;

        for (int i = 0; i < length; ++i)
        {
            if (maskPixels[i] == 0)
            {
                this.colorCounts[PointerUtil_Android.brightness(palette[pixels[i]])]++;
                total++;
            }
        }

        final IndexBitmap result = IndexBitmap.make(w, h);
        final byte[] resultPixels = result.pixels;
        final int median = PointerUtil_Android.findMedian(this.colorCounts, total);

        for (int i = 0; i < length; ++i)
        {
            resultPixels[i] = (PointerUtil_Android.brightness(palette[pixels[i]]) < median) ? (byte) 0 : 1;
        }

        return result;
    }

    /**
     * Packs 1024 pixels, starting length-1024 pixels in, into monoPixels at 8 pixels per byte,
     * giving 32 rows of 4 bytes. Any nonzero pixel value sets its bit.
     */
    private int getCursorID(final DirectBitmap image, final int length)
    {
        final int[] pixels = image.pixels;
        int p = length - 1024;

        for (int i = 0; i < 128; i++)
        {
            byte b = 0;
            for (int k = 0; k < 8; k++)
            {
                // Shifting before OR-ing puts the first pixel of each group in bit 7; for example
                // pixels 1,0,0,0,0,0,0,1 give 0x81.
                b <<= 1;
                if (pixels[p++] != 0)
                {
                    b |= 1;
                }
            }
            this.monoPixels[i] = b;
        }

        return getCursorID(this.monoPixels);
    }

    /**
     * The hotspot is multiplied by scale whether or not the bitmap was enlarged; for example
     * hotspot (5, 3) at scale 2 becomes (10, 6).
     */
    private PointerIcon getCursor(final android.graphics.Bitmap bitmap, final Point2 hotspot, final float scale)
    {
        return PointerIcon.create(bitmap, scale * hotspot.getX(), scale * hotspot.getY());
    }

    /**
     * Byte-index twin of the direct packer, with the same offset, the same bit order and the same
     * shared monoPixels buffer.
     */
    private int getCursorID(final IndexBitmap image, final int length)
    {
        final byte[] pixels = image.pixels;
        int p = length - 1024;

        for (int i = 0; i < 128; i++)
        {
            byte b = 0;
            for (int k = 0; k < 8; k++)
            {
                b <<= 1;
                if (pixels[p++] != 0)
                {
                    b |= 1;
                }
            }
            this.monoPixels[i] = b;
        }

        return getCursorID(this.monoPixels);
    }

    /**
     * Monochrome reduction that takes brightness from the colour model. Unlike the other
     * overloads, masked pixels keep their original index, so combineBitmapsMono can still tell
     * inverted pixels (masked and nonzero) apart.
     */
    private IndexBitmap reduceImage(final IndexBitmap image, final IndexBitmap mask, final CtxIndexColorModel model)
    {
        // A palette of 2 entries, or 3 when the model has an alpha pixel, is taken as already
        // two-colour and returned as is; the caller checks for this identity before releasing.
        if (model.getMapSize() == ((model.getAlphaPixel() < 0) ? 2 : 3))
        {
            return image;
        }

        final byte[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;

        final int w = image.getWidth();
        final int h = image.getHeight();

        final int length = w * h;

        Arrays.fill(this.colorCounts, 0);
        int total = 0;

        for (int i = 0; i < length; ++i)
        {
            if (maskPixels[i] == 0)
            {
                // pixels[i] & 0xff turns the signed byte into an index from 0 to 255.
                this.colorCounts[PointerUtil_Android.brightness(pixels[i] & 0xff, model)]++;
                total++;
            }
        }

        final IndexBitmap result = IndexBitmap.make(w, h);
        final byte[] resultPixels = result.pixels;
        final int median = PointerUtil_Android.findMedian(this.colorCounts, total);

        for (int i = 0; i < length; ++i)
        {
            if (maskPixels[i] == 0)
            {
                resultPixels[i] = (PointerUtil_Android.brightness(pixels[i] & 0xff, model) < median) ? (byte) 0 : 1;
            }
            else
            {
                resultPixels[i] = pixels[i];
            }
        }

        return result;
    }

    /**
     * Maps the packed 32×32 bitmap to a PointerIcon system type by its checksum alone, so
     * different shapes with equal sums get the same type. Several sums share a type; a sum not
     * listed is logged with its bit pattern and gives -2.
     */
    private static int getCursorID(final byte[] c)
    {
        final int checksum = PointerUtil_Android.getCursorChecksum(c);
        switch (checksum)
        {
            case -1146:
                return 1013;
            case -1133:
            case -185:
            case -115:
            case -99:
            case -71:
            case 69:
            case 79:
            case 174:
            case 262:
            case 270:
            case 353:
            case 555:
                return 1000;
            case -1037:
                return 1016;
            case -1011:
                return 1014;
            case -967:
                return 1015;
            case -959:
            case 296:
            case 854:
                return 1004;
            case -886:
            case -93:
            case 184:
            case 383:
            case 412:
                return 1007;
            case -864:
                return 1017;
            case -738:
            case 85:
            case 338:
            case 349:
            case 610:
            case 814:
                return 1000;
            case -528:
                return 1015;
            case -400:
            case 10:
            case 148:
                return 1016;
            case -368:
                return 1008;
            case -329:
            case 131:
            case 231:
            case 690:
                return 1015;
            case -293:
                return 1014;
            case -214:
            case 135:
            case 540:
                return 1002;
            case -205:
                return 1017;
            case -158:
            case -154:
            case 2:
            case 154:
                return 1014;
            case -152:
            case -19:
            case 130:
            case 584:
                return 1017;
            case -132:
                return 1016;
            case -13:
            case 133:
            case 136:
            case 323:
            case 392:
            case 450:
            case 506:
            case 590:
            case 731:
            case 732:
            case 737:
            case 764:
            case 767:
            case 772:
            case 836:
            case 900:
                return 1004;
            case 15:
            case 446:
                return 1007;
            case 42:
            case 43:
            case 317:
                return 1008;
            case 225:
                return 1002;
        }

        // Logs the unmatched bit pattern with its sum before falling back.
        PointerUtil_Android.printMask(c, checksum);

        return -2;
    }

    /**
     * Builds a cursor from a 32-bit image and a byte mask. Inverted pixels force the monochrome
     * route through the index-bitmap getCursor; otherwise the mask becomes the alpha channel
     * directly.
     */
    private PointerIcon getCursor(final DirectBitmap image, final IndexBitmap mask, final ColorModel model, final Point2 hotspot, final float scale)
    {
        final PointerAttributes at = new PointerAttributes(image, mask);

        if (at.invertedCount > 0)
        {
            // Inverted pixels can't be shown directly; fall back to monochrome rendering.
            final IndexBitmap reduced = reduceImage(image, mask);
            // The nested call finishes its own ARGB copy before returning, so the reduced bitmap
            // can be released right after.
            final PointerIcon cursor = getCursor(reduced, mask, PointerUtil_Android.monoColorModel, hotspot, scale);
            reduced.release();

            return cursor;
        }

        // No inverted pixels: the mask becomes the alpha channel.
        final DirectBitmap cm = combineBitmapsDirect(image, mask, at);

        final int w = cm.getWidth();
        final int h = cm.getHeight();

        // A stride of w treats the combined pixels as stored row after row with no padding.
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(cm.pixels, 0, w, w, h, android.graphics.Bitmap.Config.ARGB_8888);

        if (scale > 1.1)
        {
            // Rounded to the nearest pixel: a 32-pixel side at scale 1.5 gives (int) 48.5 = 48,
            // and at scale 1.25 gives (int) 40.5 = 40. Filtering is on, so the enlarged edges are
            // smoothed.
            bm = android.graphics.Bitmap.createScaledBitmap(bm, (int) (w * scale + 0.5), (int) (h * scale + 0.5), true);
        }

        final PointerIcon cursor = getCursor(bm, hotspot, scale);
        // createBitmap copied the int pixels into the Android bitmap, so cm can be released once
        // the icon exists.
        cm.release();

        return cursor;
    }

    /**
     * ARGB entries for opaque black and opaque white, plus a third entry with alpha 0 that
     * combineBitmapsMono writes for masked pixels.
     */
    private static final int[] monoPalette = { 0xff000000, 0xffffffff, 0x00ffff00 };

    /**
     * Index 2 is given as the model's alpha pixel; copyIndexBitmapToDirectBitmap clears that
     * entry's alpha when the model's alpha-pixel mode is on.
     */
    private static final CtxIndexColorModel monoColorModel = new CtxIndexColorModel(PointerUtil_Android.monoPalette, null, 2);
    /**
     * Eight zeros that zeroPad prefixes before trimming to 8 characters.
     */
    private static String ZEROPAD = "00000000";

    /**
     * Takes the context from the SessionManager singleton once; every system icon lookup uses it.
     */
    public PointerUtil_Android()
    {
        m_context = SessionManager.getInstance().getContext();
    }

    /**
     * The descriptor with all values -1 and a null size denotes the empty cursor and gets the
     * platform's TYPE_NULL icon; every other descriptor gets null.
     */
    @Override
    public PointerIcon getCursor(int base, int index, int format, Point2 size)
    {
        // Check if empty cursor.
        if (base == -1 && index == -1 && format == -1 && size == null)
        {
            return PointerIcon.getSystemIcon(m_context, PointerIcon.TYPE_NULL);
        }

        // Other cursors are not handled here.
        return null;
    }

    /**
     * The icon is discarded, since getCursor(base, index, format, size) answers only the
     * empty-cursor descriptor.
     */
    @Override
    public void putCursor(int base, int index, int format, Point2 size, PointerIcon icon)
    {

    }

    /**
     * There is no cursor state to drop here; the scratch buffers are cleared or overwritten by
     * each call that uses them.
     */
    @Override
    public void reset()
    {

    }

    /**
     * Builds a bitmap cursor. With no mask, the bitmap must be an index bitmap holding two halves
     * stacked vertically. With a mask, both must be the same size; type 0 images take the direct
     * path, and the others take the index path with a CtxIndexColorModel. Any failure returns the
     * empty cursor.
     */
    private PointerIcon getCustomCursor(final Bitmap bitmap, final Bitmap maskBitmap, final ColorModel model, final Point2 hotspot, final float scale)
    {
        try
        {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            // Without a mask, the bitmap is cast to an index bitmap and split at half its height
            // into two w×h/2 bitmaps.
            if (maskBitmap == null)
            {
                final byte[] pixels = ((IndexBitmap) bitmap).pixels;
                // An odd height loses its last row: h = 33 gives hh = 16, copying rows 0–15 and
                // 16–31.
                int hh = h / 2;
                int length = w * hh;

                final IndexBitmap mask = IndexBitmap.make(w, hh);
                final IndexBitmap image = IndexBitmap.make(w, hh);

                System.arraycopy(pixels, 0, image.pixels, 0, length);
                System.arraycopy(pixels, length, mask.pixels, 0, length);

                // Arguments are crossed: the local named mask (lower half) goes in as the image
                // and the local named image (upper half) as the mask, so the upper half acts as
                // the mask. The mono model replaces the caller's model.
                final PointerIcon cursor = getCustomCursor(mask, image, PointerUtil_Android.monoColorModel, hotspot, scale);

                // Both halves are only read during the nested call and are released here.
                mask.release();
                image.release();

                return cursor;
            }

            // Both dimensions must match because the combiners index image and mask with the same
            // pixel offset.
            if (w != maskBitmap.getWidth() || h != maskBitmap.getHeight())
            {
                throw new IllegalArgumentException("Image size mismatch: " + bitmap + " and " + maskBitmap);
            }

            // Type 0 is the DirectBitmap type, as in getCursorID; a mismatched mask or model makes
            // the casts throw, which the catch turns into the empty cursor.
            if (bitmap.getType() == 0)
            {
                return getCursor((DirectBitmap) bitmap, (IndexBitmap) maskBitmap, model, hotspot, scale);
            }
            else
            {
                return getCursor((IndexBitmap) bitmap, (IndexBitmap) maskBitmap, (CtxIndexColorModel) model, hotspot, scale);
            }
        }
        catch (Exception e)
        {
            return PointerUtil.emptyCursor;
        }
    }

    /**
     * Builds a cursor from an index image along one of three routes. Colours are kept when there
     * is a model, no inverted pixels and an opaque count within MAX_COLORS. With a model
     * otherwise, the image is reduced to monochrome using the model's brightness. With no model
     * and a type 1 image, it is reduced with the image's own palette; anything else gives the
     * empty cursor, and the chosen index bitmap is expanded through the model to ARGB.
     */
    private PointerIcon getCursor(final IndexBitmap image, final IndexBitmap mask, CtxIndexColorModel model, final Point2 hotspot, final float scale)
    {
        final IndexBitmap comb;
        final PointerAttributes at = new PointerAttributes(image, mask);

        if (model != null && at.invertedCount == 0 && at.opaqueCount <= PointerUtil_Android.MAX_COLORS)
        {
            // No inverted pixels: keep the colors and give the masked pixels one palette entry.
            comb = combineBitmapsColor(image, mask, at);

            // The replacement model marks the filler index written by combineBitmapsColor as its
            // alpha pixel, so the masked pixels turn transparent.
            if (at.dominantIndex >= 0)
            {
                // Make the least common color from the image part a transparent one.
                model = makeTransparent(model, at.dominantIndex);
            }
        }
        else if (model != null)
        {
            // Reduce the color bitmap to monochrome.
            final IndexBitmap reduced = reduceImage(image, mask, model);
            // reduceImage may return image itself; the identity check below keeps the caller's
            // bitmap from being released.
            comb = combineBitmapsMono(reduced, mask, at);

            if (reduced != image)
            {
                reduced.release();
            }

            // The combined bitmap now holds only 0, 1 and 2, which index monoPalette.
            model = PointerUtil_Android.monoColorModel;
        }
        else if (image.getType() == 1)
        {
            // No color model: reduce to the mono color model, with one extra transparent color.
            final IndexBitmap reduced = reduceImage(image, mask);
            // This reduceImage overload also thresholds masked pixels, so combineBitmapsMono sees
            // their 0/1 values when it looks for inverted pixels.
            comb = combineBitmapsMono(reduced, mask, at);

            if (reduced != image)
            {
                reduced.release();
            }

            model = PointerUtil_Android.monoColorModel;
        }
        else
        {
            // Without a model, only type 1 images are reduced; any other type gives the empty
            // cursor.
            return PointerUtil.emptyCursor;
        }

        final int w = comb.getWidth();
        final int h = comb.getHeight();
        // A fresh direct bitmap of the same size receives the palette lookup.
        final DirectBitmap cm = DirectBitmap.make(w, h, 6);
        copyIndexBitmapToDirectBitmap(comb, cm, model);

        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(cm.pixels, 0, w, w, h, android.graphics.Bitmap.Config.ARGB_8888);

        if (scale > 1.1)
        {
            bm = android.graphics.Bitmap.createScaledBitmap(bm, (int) (w * scale + 0.5), (int) (h * scale + 0.5), true);
        }

        final PointerIcon cursor = getCursor(bm, hotspot, scale);
        // comb is released once the Android bitmap holds a copy of its colours.
        comb.release();

        return cursor;
    }

    /**
     * Expands index pixels to ARGB through a copy of the model's palette, walking each bitmap by
     * its own line skip. For example, with monoColorModel index 2 maps to 0x00ffff00 with its
     * alpha cleared.
     */
    private static void copyIndexBitmapToDirectBitmap(final IndexBitmap source, final DirectBitmap destination, final CtxIndexColorModel model)
    {
        final int dstInc = destination.getLineSkip();
        final int srcInc = source.getLineSkip();
        final int w = source.getWidth();
        final int h = source.getHeight();
        final int[] pixels = destination.pixels;
        final byte[] srcpixels = source.pixels;
        // The copy lets the alpha entry be edited without changing the model.
        final int[] palette = new int[model.getMapSize()];
        model.copyPalette(palette);

        if (model.getAlphaPixelMode())
        {
            int alphaIndex = model.getAlphaPixel();

            // Only an alpha pixel that the model reports and that is non-negative has its alpha
            // cleared; the other entries keep theirs.
            if (alphaIndex >= 0)
            {
                palette[alphaIndex] &= 0x00FFFFFF; // clears all alpha bits
            }
        }

        // dstln is the end offset of the last row; each step advances source and destination by
        // one line.
        for (int dstln = h * dstInc, srcp = 0, dstp = 0; dstp < dstln; dstp += dstInc, srcp += srcInc)
        {
            for (int dstlo = dstp, dsthi = dstlo + w, srclo = srcp; dstlo < dsthi; ++dstlo, ++srclo)
            {
                // & 0xFF maps the signed byte to 0–255, so indices above 127 do not go negative.
                pixels[dstlo] = palette[(srcpixels[srclo] & 0xFF)];
            }
        }
    }

    /**
     * Picks a brightness threshold that splits the counted pixels into two halves as evenly as the
     * bins allow; callers send pixels below the result to 0 and the rest to 1. A negative length
     * means the total is summed from the histogram.
     */
    private static int findMedian(final int[] histogram, final int length)
    {
        int len = length;

        if (len < 0)
        {
            len = 0;

            for (int i = 0; i < histogram.length; i++)
            {
                len += histogram[i];
            }
        }

        // With nothing counted, the middle of the range is used: 128 for a 256-bin histogram.
        if (len == 0)
        {
            return histogram.length / 2;
        }

        int sum = 0;

        for (int i = 0; i < histogram.length; i++)
        {
            int oldSum = sum;
            // Doubling the running sum compares it with the total instead of total/2, which avoids
            // rounding on odd totals.
            sum += 2 * histogram[i];

            if (sum >= len)
            {
                // Returns i+1 (bin i goes dark) when the doubled sum overshoots the total by no
                // more than it fell short before this bin, else i (bin i goes light). For example,
                // with 3 pixels at 10 and 1 at 200, total 4, bin 10 gives sum 6, an overshoot of 2
                // against a shortfall of 4, so 11 is returned and only the pixel at 200 turns
                // light. With all 4 pixels at 50 the result is 51, making all of them dark.
                return (sum - len <= len - oldSum) ? i + 1 : i;
            }
        }

        // Reached only if the histogram holds fewer counts than length.
        return histogram.length / 2;
    }

    /**
     * Luma of a 0xRRGGBB value with weights 0.299, 0.587 and 0.114 expressed in thousandths. Alpha
     * bits are ignored and the result stays within 0–255, so it can index a 256-bin histogram.
     */
    private static int brightness(final int pixelValue)
    {
        final int b = pixelValue & 0xff;
        final int g = (pixelValue & 0xff00) >> 8;
        final int r = (pixelValue & 0xff0000) >> 16;

        // For example, pure red 0xff0000 gives 255*299/1000 = 76, and white gives 255.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * Same weights, with the channels read from the model for a palette index.
     */
    private static int brightness(final int colorIndex, final CtxIndexColorModel model)
    {
        final int b = model.getBlue(colorIndex);
        final int g = model.getGreen(colorIndex);
        final int r = model.getRed(colorIndex);

        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /**
     * Writes the 128 bytes to the verbose log as 32 lines of 32 binary digits, together with the
     * checksum.
     */
    private static void printMask(final byte[] icon, final int num)
    {
        final StringBuilder b = new StringBuilder(1044);

        for (int i = 0; i < 128; i += 4)
        {
            // toBinaryString gives 32 digits for a negative byte after sign extension, and fewer
            // than 8 for a small value; zeroPad keeps the last 8 either way. For example, (byte)
            // 0x81 gives 10000001, and 5 gives 00000101.
            b.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(icon[i])));
            b.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(icon[i + 1])));
            b.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(icon[i + 2])));
            b.append(PointerUtil_Android.zeroPad(Integer.toBinaryString(icon[i + 3])));
            b.append("\n");
        }

        LogFacade.logVerbose("PointerUtil", "Icon Sum=" + num + ",  Bits:\n" + b.toString());
    }

    /**
     * Sums bytes from rows 6 through 23 of the packed 32×32 bitmap, which has 4 bytes per row, for
     * i from 24 to 92.
     */
    private static int getCursorChecksum(final byte[] c)
    {
        int sum = 0;

        for (int i = 24; i < 96; i += 4)
        {
            // Bytes are signed, so a row with all bits set adds -1 three times, giving -3, while a
            // row with only 0x40 in its first byte adds 64.
            sum += c[i] + c[i + 1] + c[i + 3]; // c[i + 2] is left out of the sum
        }

        return sum;
    }

    /**
     * For example, "101" becomes "00000101".
     */
    private static String zeroPad(final String n)
    {
        final String s = PointerUtil_Android.ZEROPAD + n;

        return s.substring(s.length() - 8);
    }

    /**
     * Copies the image into a new direct bitmap and turns the mask into alpha; the attributes
     * argument is not read.
     */
    private DirectBitmap combineBitmapsDirect(final DirectBitmap image, final IndexBitmap mask, final PointerAttributes at)
    {
        final int w = image.getWidth();
        final int h = image.getHeight();

        final int length = w * h;

        if (mask.getWidth() != w || image.getHeight() != h)
        {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }

        final int[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;

        final DirectBitmap result = DirectBitmap.make(w, h, 6);
        final int[] resultPixels = result.pixels;

        for (int i = 0; i < length; ++i)
        {
            // Opaque where the mask is clear, fully transparent elsewhere.
            if (maskPixels[i] == 0)
            {
                // Unmasked pixels get alpha 0xff, and masked ones get alpha 0 with their RGB kept.
                resultPixels[i] = pixels[i] | 0xff000000;
            }
            else
            {
                resultPixels[i] = pixels[i] & 0x00ffffff;
            }
        }

        return result;
    }

    /**
     * Copies unmasked indices unchanged and writes dominantIndex into every masked position, which
     * makeTransparent then turns into the alpha pixel.
     */
    private IndexBitmap combineBitmapsColor(final IndexBitmap image, final IndexBitmap mask, final PointerAttributes at)
    {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int length = w * h;

        if (mask.getWidth() != w || image.getHeight() != h)
        {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }

        final byte[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;

        final IndexBitmap result = IndexBitmap.make(w, h);
        final byte[] resultPixels = result.pixels;
        // The byte cast keeps the low 8 bits; histogram indices run from 0 to 255, so the value
        // fits.
        final byte filler = (byte) at.dominantIndex;

        for (int i = 0; i < length; ++i)
        {
            resultPixels[i] = (maskPixels[i] == 0) ? pixels[i] : filler;
        }

        return result;
    }

    /**
     * Combines a monochrome image with its mask. Masked pixels get palette index 2 (transparent). For square
     * cursors, inverted pixels are then resolved from their neighbours, and remaining ones get an outline.
     */
    private IndexBitmap combineBitmapsMono(final IndexBitmap image, final IndexBitmap mask, final PointerAttributes at)
    {
        // In the result, 0 is black, 1 is white and 2 is transparent; the image value of a masked
        // pixel tells whether it is inverted (nonzero).
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int length = w * h;

        if (mask.getWidth() != w || image.getHeight() != h)
        {
            throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
        }

        final byte[] pixels = image.pixels;
        final byte[] maskPixels = mask.pixels;

        final IndexBitmap result = IndexBitmap.make(w, h);
        final byte[] resultPixels = result.pixels;
        final boolean hasOpaque = at.opaqueCount > 0;
        boolean hasInverted = at.invertedCount > 0;

        for (int i = 0; i < length; ++i)
        {
            if (maskPixels[i] == 0)
            {
                resultPixels[i] = pixels[i];
            }
            else
            {
                resultPixels[i] = 2;
            }
        }

        // The neighbour walks below use h as the row stride, so only square cursors get them;
        // other cursors keep the plain masked result.
        if (w != h)
        {
            return result;
        }

        // Repeats passes until one changes nothing. Each change turns a 2 into 0 or 1, and nothing
        // turns back to 2, so the passes cannot repeat forever.
        if (hasOpaque && hasInverted)
        {
            boolean changed;
            do
            {
                hasInverted = false;
                changed = false;

                for (int y = 0; y < h; y++)
                {
                    for (int x = 0; x < h; x++)
                    {
                        final int p = y * h + x;

                        // An inverted pixel not yet resolved: still 2 in the result and nonzero in
                        // the image.
                        if (resultPixels[p] == 2 && pixels[p] != 0)
                        {
                            // Count the colors of the opaque neighbours.
                            final int[] counts = new int[3];

                            if (y > 0)
                            {
                                if (x > 0)
                                {
                                    int n = p - h - 1;
                                    // Only unmasked neighbours count here, so pixels resolved in
                                    // earlier passes, which are still masked, are left out of this
                                    // first tally.
                                    if (maskPixels[n] == 0)
                                    {
                                        counts[resultPixels[n]]++;
                                    }
                                }

                                int n = p - h;
                                if (maskPixels[n] == 0)
                                {
                                    counts[resultPixels[n]]++;
                                }

                                if (x < w - 1)
                                {
                                    n++;
                                    if (maskPixels[n] == 0)
                                    {
                                        counts[resultPixels[n]]++;
                                    }
                                }
                            }

                            if (x > 0)
                            {
                                int n = p - 1;
                                if (maskPixels[n] == 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }

                            final int lastX = w - 1;

                            if (x < lastX)
                            {
                                int n = p + 1;
                                if (maskPixels[n] == 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }

                            final int lastY = h - 1;

                            if (y < lastY)
                            {
                                if (x > 0)
                                {
                                    int n = p + h - 1;
                                    if (maskPixels[n] == 0)
                                    {
                                        counts[resultPixels[n]]++;
                                    }
                                }

                                int n = p + h;
                                if (maskPixels[n] == 0)
                                {
                                    counts[resultPixels[n]]++;
                                }

                                if (x < lastX)
                                {
                                    n++;
                                    if (maskPixels[n] == 0)
                                    {
                                        counts[resultPixels[n]]++;
                                    }
                                }
                            }

                            final int blackCount = counts[0];
                            final int whiteCount = counts[1];

                            // A clear majority among opaque neighbours gives the opposite colour,
                            // so the pixel contrasts with its surroundings: 3 black and 1 white
                            // neighbour give white.
                            if (blackCount != whiteCount)
                            {
                                resultPixels[p] = (blackCount > whiteCount) ? (byte) 1 : (byte) 0;
                            }
                            else
                            {
                                // Tie: count all neighbours as well.
                                if (y > 0)
                                {
                                    // On a tie, all eight neighbours are tallied again by their
                                    // result values on top of the first counts. Opaque neighbours
                                    // therefore count twice and resolved inverted neighbours once,
                                    // while transparent ones land in counts[2] and are ignored.
                                    if (x > 0)
                                    {
                                        counts[resultPixels[p - h - 1]]++;
                                    }

                                    int n = p - h;
                                    counts[resultPixels[n]]++;

                                    if (x < lastX)
                                    {
                                        n++;
                                        counts[resultPixels[n]]++;
                                    }
                                }

                                if (x > 0)
                                {
                                    counts[resultPixels[p - 1]]++;
                                }

                                if (x < lastX)
                                {
                                    counts[resultPixels[p + 1]]++;
                                }

                                if (y < lastY)
                                {
                                    if (x > 0)
                                    {
                                        counts[resultPixels[p + h - 1]]++;
                                    }

                                    int n = p + h;
                                    counts[resultPixels[n]]++;

                                    if (x < lastX)
                                    {
                                        n++;
                                        counts[resultPixels[n]]++;
                                    }
                                }

                                final int allBlack = counts[0];
                                final int allWhite = counts[1];

                                // Still tied: the pixel stays 2 and marks that inverted pixels
                                // remain, and changed is not set for it.
                                if (allBlack == allWhite)
                                {
                                    hasInverted = true;
                                    continue;
                                }

                                // Unlike the first tally, this one takes the majority colour
                                // itself.
                                resultPixels[p] = (allBlack > allWhite) ? (byte) 0 : (byte) 1;
                            }

                            changed = true;
                        }
                    }
                }
            }
            while (changed);
        }

        // True when the passes ended with unresolved pixels, or when inverted pixels exist but no
        // opaque pixel does, so the passes were skipped.
        if (hasInverted)
        {
            for (int i = 0; i < length; ++i)
            {
                if (resultPixels[i] == 2 && pixels[i] != 0)
                {
                    // Remaining inverted pixels become black.
                    resultPixels[i] = 0;
                }
            }

            // Outline the remaining inverted pixels on the transparent pixels around them.
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < h; x++)
                {
                    final int p = y * h + x;

                    // For each transparent pixel that is not inverted, count the colours of its
                    // inverted neighbours. Pixels coloured in this pass have image value 0, so
                    // they never feed later ones and the outline stays one pixel wide.
                    if (resultPixels[p] == 2 && pixels[p] == 0)
                    {
                        final int[] counts = new int[3];

                        if (y > 0)
                        {
                            if (x > 0)
                            {
                                int n = p - h - 1;
                                if (maskPixels[n] != 0 && pixels[n] != 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }

                            int n = p - h;
                            if (maskPixels[n] != 0 && pixels[n] != 0)
                            {
                                counts[resultPixels[n]]++;
                            }

                            if (x < w - 1)
                            {
                                n++;
                                if (maskPixels[n] != 0 && pixels[n] != 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }
                        }

                        if (x > 0)
                        {
                            int n = p - 1;
                            if (maskPixels[n] != 0 && pixels[n] != 0)
                            {
                                counts[resultPixels[n]]++;
                            }
                        }

                        final int lastX = w - 1;

                        if (x < lastX)
                        {
                            int n = p + 1;
                            if (maskPixels[n] != 0 && pixels[n] != 0)
                            {
                                counts[resultPixels[n]]++;
                            }
                        }

                        if (y < h - 1)
                        {
                            if (x > 0)
                            {
                                int n = p + h - 1;
                                if (maskPixels[n] != 0 && pixels[n] != 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }

                            int n = p + h;
                            if (maskPixels[n] != 0 && pixels[n] != 0)
                            {
                                counts[resultPixels[n]]++;
                            }

                            if (x < lastX)
                            {
                                n++;
                                if (maskPixels[n] != 0 && pixels[n] != 0)
                                {
                                    counts[resultPixels[n]]++;
                                }
                            }
                        }

                        final int blackCount = counts[0];
                        final int whiteCount = counts[1];

                        if (blackCount > whiteCount)
                        {
                            // More black than white inverted neighbours gives a white outline
                            // pixel, and otherwise any white neighbour gives black; with no
                            // inverted neighbours the pixel stays transparent.
                            resultPixels[p] = 1;
                        }
                        else if (whiteCount > 0)
                        {
                            resultPixels[p] = 0;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a new model with the same palette and index as its alpha pixel, leaving the passed
     * model unchanged.
     */
    private CtxIndexColorModel makeTransparent(final CtxIndexColorModel model, final int index)
    {
        final int[] palette = new int[model.getMapSize()];
        model.copyPalette(palette);

        return new CtxIndexColorModel(palette, null, index);
    }

    /**
     * Statistics over the unmasked (opaque) pixels and the masked nonzero (inverted) pixels of one
     * image and mask pair, computed once in the constructor.
     */
    private static final class PointerAttributes
    {
        /**
         * Number of non-empty histogram bins, read only by toString.
         */
        final int distinctCount;

        /**
         * Brightness bins for a direct image, or palette index bins for an index image.
         */
        final int[] histogram = new int[256];
        final int opaqueCount;
        /**
         * First bin with the lowest count, which is the first unused bin when one exists, and 0
         * when all bins tie.
         */
        final int dominantIndex;
        final int invertedCount;

        PointerAttributes(final DirectBitmap image, final IndexBitmap mask)
        {
            final int w = image.getWidth();
            final int h = image.getHeight();
            final int length = w * h;

            int opaque = 0;
            int inverted = 0;
            int distinct = 0;
            int mostCommonIndex = 0;

            if (mask.getWidth() != w || image.getHeight() != h)
            {
                throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
            }

            final int[] pixels = image.pixels;
            final byte[] maskPixels = mask.pixels;

            for (int i = 0; i < length; ++i)
            {
                if (maskPixels[i] == 0)
                {
                    // pixelBrightness gives 0–255, matching the 256 bins.
                    this.histogram[PointerUtil_Android.pixelBrightness(pixels[i])]++;
                    opaque++;
                }
                else
                {
                    if (pixels[i] != 0)
                    {
                        inverted++;
                    }
                }
            }

            for (int i = 0; i < this.histogram.length; i++)
            {
                if (this.histogram[i] > 0)
                {
                    distinct++;
                }

                // Strict less-than keeps the earliest bin among equal minima; for example, counts
                // of 5, 0, 0 and so on yield 1.
                if (this.histogram[i] < this.histogram[mostCommonIndex])
                {
                    mostCommonIndex = i;
                }
            }

            this.opaqueCount = opaque;
            this.invertedCount = inverted;
            this.distinctCount = distinct;
            this.dominantIndex = mostCommonIndex;
        }

        PointerAttributes(final IndexBitmap image, final IndexBitmap mask)
        {
            final int w = image.getWidth();
            final int h = image.getHeight();
            final int length = w * h;

            int opaque = 0;
            int inverted = 0;
            int distinct = 0;
            int mostCommonIndex = 0;

            if (mask.getWidth() != w || image.getHeight() != h)
            {
                throw new IllegalArgumentException("Image size mismatch: " + image + " and " + mask);
            }

            final byte[] pixels = image.pixels;
            final byte[] maskPixels = mask.pixels;

            for (int i = 0; i < length; ++i)
            {
                if (maskPixels[i] == 0)
                {
                    // & 0xFF keeps indices above 127 in range.
                    this.histogram[pixels[i] & 0xFF]++;
                    opaque++;
                }
                else
                {
                    if (pixels[i] != 0)
                    {
                        inverted++;
                    }
                }
            }

            for (int i = 0; i < this.histogram.length; i++)
            {
                if (this.histogram[i] > 0)
                {
                    distinct++;
                }

                if (this.histogram[i] < this.histogram[mostCommonIndex])
                {
                    mostCommonIndex = i;
                }
            }

            this.opaqueCount = opaque;
            this.invertedCount = inverted;
            this.distinctCount = distinct;
            this.dominantIndex = mostCommonIndex;
        }

        /**
         * For example, the output reads 200(3 distinct), 4 inverted.
         */
        @Override
        public String toString()
        {
            return this.opaqueCount + "(" + this.distinctCount + " distinct), " + this.invertedCount + " inverted";
        }
    }

    /**
     * Reads the receiver settings on each call; true lets getCursor try checksum matching first.
     */
    private boolean shouldTrySystemPointers()
    {
        return ReceiverConfigHolder.getSettings().getUseSystemPointersValue();
    }

    /**
     * Returns the context captured in the constructor.
     */
    public Context getContext()
    {
        return m_context;
    }
}
