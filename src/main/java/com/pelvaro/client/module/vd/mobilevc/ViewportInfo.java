/*
 * Holds a fixed snapshot of a viewport: the part of the session screen that is visible, the
 * display view size, the full session size, a float zoom factor and an int flag word that is
 * exposed through IntFlags. An instance comes either from the public constructor or from
 * createFromStream, which reads only the flags, the zoom and the viewport rectangle. The
 * conversion methods map points between display and session coordinates, using the zoom as the
 * scale and the viewport's left or top edge as the offset. serialize writes a command header
 * followed by the zoom, the viewport, two zero words and the display size.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.IntFlags;

import java.io.EOFException;

public final class ViewportInfo implements IntFlags {
   
   /**
    * Length passed to VdCommandHeader.serialize; the body that serialize writes after the header
    * is 40 bytes, made of four 2-byte and eight 4-byte fields.
    */
   public static final int COMMAND_SIZE = 46;
   
   /**
    * Single-bit values for the flag word returned by getAsInt; they are distinct bits, so they can
    * be OR-ed together and tested with isSet.
    */
   public static final int ZOOM_FACTOR_FLAG = 0x1;
   public static final int SERVER_VIEWPORT_FLAG = 0x2;
   public static final int CLIENT_VIEWPORT_FLAG = 0x4;
   
   /**
    * Chooses which viewport origin edge the point conversions use: left for HORIZONTAL, top for
    * VERTICAL.
    */
   public static enum Axis {
      HORIZONTAL,
      VERTICAL
   };
   
   /**
    * Edges are fixed at construction and never checked, so width and height come out negative if
    * right is less than left or bottom is less than top.
    */
   public final static class ImmutableRect {
      public final int left;
      public final int top;
      public final int right;
      public final int bottom;
      
      public ImmutableRect(int left, int top, int right, int bottom) {
         this.left = left;
         this.top = top;
         this.right = right;
         this.bottom = bottom;
      }
      
      public int width() { return right - left; }
      
      public int height() { return bottom - top; }
      
      public String toString() {
         return "ImmutableRect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
      }
   }
   
   public final static class ImmutableDimension {
      public final int x;
      public final int y;
      
      public ImmutableDimension(int x, int y) {
         this.x = x;
         this.y = y;
      }
      
      public String toString() {
         return "ImmutableDimension(" + x + ", " + y + ")";
      }
   }
   
   /**
    * Shared instance with every coordinate zero and zoom 1.0, so converting a display point
    * through it only rounds the value, and isDisplayingWholeSession returns true because 0 >= 0.
    */
   public final static ViewportInfo s_nullViewportInfo = new ViewportInfo(
         0, 
         0, 0, 0, 0,         // Viewport
         0, 0,               // Display Size
         0, 0, 0, 0,         // Session Size
         1.0f                // Zoom Factor
   );
   
   /**
    * Reads a 2-byte flag word, a 2-byte zoom in hundredths and four 4-byte viewport edges; for
    * example, a zoom field of 150 becomes 1.5f. The display and session sizes are not read here
    * and are set to zero. An EOFException from any read propagates, and no object is returned.
    */
   public static ViewportInfo createFromStream(VirtualStream stream) throws EOFException {
      int         flagsValue = stream.readInt2();
      final float zoomFactorF = stream.readInt2() / 100.0f;
      int         viewportLeft = stream.readInt4();
      int         viewportTop = stream.readInt4();
      int         viewportRight = stream.readInt4();
      int         viewportBottom = stream.readInt4();
      
      return new ViewportInfo(flagsValue, 
            viewportLeft, viewportTop, viewportRight, viewportBottom, 
            0, 0, 0, 0, 0, 0, 
            zoomFactorF);
   }
   
   /**
    * Scales a length only; unlike the point conversions it does not apply the viewport origin.
    */
   public float convertDisplayLengthToSession(float val) {
      return val / m_zoomFactorF;
   }
   
   /**
    * Rounds by adding 0.5 and truncating toward zero. For example, with zoom 2 and left 100,
    * display 51 gives 25.5 + 100 = 125.5, which becomes 126. Negative results truncate toward
    * zero: -1.7 + 0.5 = -1.2, which becomes -1.
    */
   public int convertDisplayPointToViewport(float displayPos, Axis axis) {
      return (int) (convertDisplayPointToViewportF(displayPos, axis) + 0.5);
   }
   
   /**
    * Inverse of the display-to-session mapping: with zoom 2 and left 100, session 125.5 gives 2 *
    * 25.5 = 51.
    */
   public int convertSessionPointToDisplay(float sessionPos, Axis axis) {
      return (int) (convertSessionPointToDisplayF(sessionPos, axis) + 0.5);
   }

   /**
    * Divides by the zoom first, then adds the origin, so the viewport offset stays in session
    * units.
    */
   private float convertDisplayPointToViewportF(float displayPos, Axis axis) {
      final float sessionPosF = displayPos / m_zoomFactorF;
      return sessionPosF + (axis == Axis.HORIZONTAL ? 
            m_viewportRect.left : m_viewportRect.top);
   }
   
   /**
    * Subtracts the origin while still in session units, then scales by the zoom.
    */
   private float convertSessionPointToDisplayF(float sessionPos, Axis axis) {
      return m_zoomFactorF * (sessionPos - (axis == Axis.HORIZONTAL ? 
            m_viewportRect.left : m_viewportRect.top));
   }
   
   /**
    * Flag word given to the constructor; getAsInt returns it and isSet tests it.
    */
   private final int m_fieldFlags;
   
   private final ImmutableRect m_viewportRect;

   private final ImmutableDimension m_displayViewSize;
   
   private final ImmutableRect m_sessionSize;

   /**
    * Scale from session units to display units: display = session * zoom.
    */
   private final float m_zoomFactorF;
   
   public ViewportInfo(int flagsValue, 
                       int viewportLeft, int viewportTop, int viewportRight, int viewportBottom, int displayViewWidth, int displayViewHeight,
                       int sessionSizeLeft, int sessionSizeTop, int sessionSizeRight, int sessionSizeBottom,
                       float zoomFactorF) {
      m_fieldFlags = flagsValue;
      m_viewportRect = new ImmutableRect(viewportLeft, viewportTop, viewportRight, viewportBottom);
      m_displayViewSize = new ImmutableDimension(displayViewWidth, displayViewHeight);
      m_sessionSize = new ImmutableRect(sessionSizeLeft, sessionSizeTop, sessionSizeRight, sessionSizeBottom);
      m_zoomFactorF = zoomFactorF;
   }
   
   @Override
   public int getAsInt() {
      return m_fieldFlags;
   }
   
   /** @return The size of the entire display view */
   public ImmutableDimension getDisplayViewSize() {
      return m_displayViewSize;
   }
   
   /** @return The size of the entire session screen */
   public ImmutableRect getSessionSize() {
      return m_sessionSize;
   }

   /** @return The subrectangle of the entire session screen which is visible in the display view */
   public ImmutableRect getViewportRect() {
      return m_viewportRect;
   }

   /** @return The zoom factor used to convert the viewport rectangle to display view rectangle */
   public float getZoomFactor() {
      return m_zoomFactorF;
   }
   
   /**
    * Compares sizes only and ignores where the viewport sits; it is true when the viewport is at
    * least as wide and as tall as the session.
    */
   public boolean isDisplayingWholeSession() {
      return m_viewportRect.width() >= m_sessionSize.width() &&
             m_viewportRect.height() >= m_sessionSize.height();
   }
   
   @Override
   public boolean isSet(int val) {
      // Delegates to IntFlags.BitUtils.hasAll with the stored flag word.
      return IntFlags.BitUtils.hasAll(m_fieldFlags, val);
   }
   
   /**
    * Writes the header, then a zero word, the flags argument (not the stored flag word), a
    * constant, the zoom, the viewport edges, two zero words and the display size. The session size
    * is never written. The zoom is truncated to hundredths, so 0.999f becomes 99. The return value
    * is the offset just past the last field, so writes can be chained.
    */
   public int serialize(int channelId, int flags, int sequenceNumber, byte[] buffer, int offset) {
      offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, channelId, sequenceNumber);
      offset = ArrayWriter.writeInt2(buffer, offset, 0);
      offset = ArrayWriter.writeInt2(buffer, offset, flags);
      offset = ArrayWriter.writeInt2(buffer, offset, 7);
      offset = ArrayWriter.writeInt2(buffer, offset, (int) (100 * m_zoomFactorF));
      offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.left);
      offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.top);
      offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.right);
      offset = ArrayWriter.writeInt4(buffer, offset, m_viewportRect.bottom);
      offset = ArrayWriter.writeInt4(buffer, offset, 0); // Always zero.
      offset = ArrayWriter.writeInt4(buffer, offset, 0); // Always zero.
      offset = ArrayWriter.writeInt4(buffer, offset, m_displayViewSize.x);
      offset = ArrayWriter.writeInt4(buffer, offset, m_displayViewSize.y);
      return offset;
   }
   
   @Override
   public String toString() {
      return 
        "ViewportInfo(Flags=" + m_fieldFlags + ", " +
        "DisplayViewSize=" + m_displayViewSize + ", " +
        "SessionSize=" + m_sessionSize + ", " +
        "Viewport=" + m_viewportRect + ", " +
        "ZoomFactor=" + m_zoomFactorF + ")";
   }

}
