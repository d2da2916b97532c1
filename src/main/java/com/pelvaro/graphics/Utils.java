/*
 * Provides static helpers for the graphics code. Most of them format objects, sizes, rectangles
 * and span lists as short strings, and each has a fixed "(null)" or "null" text for null input.
 * Two of them write a ByteBuffer's bytes to a file. Others check whether a region is empty and
 * compare two sizes after rounding each dimension down to an even number.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;
import android.graphics.RectF;

import app.geometry.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class Utils
{
    public static
    String
    ObjectToString(Object oIn, boolean bDetailed)
    {
        if ( oIn == null )
        {
            return "null";
        }
        else if ( bDetailed )
        {
            // The detailed form adds the runtime class's simple name, without its package.
            return oIn.getClass().getSimpleName() + " non-null";
        }
        else
        {
            return "non-null";
        }
    }

    public static
    String
    DimToString(Size dims)
    {
        if ( dims == null )
        {
            return "(null)";
        }
        else
        {
            // Gives the same result as CtxDimensionToString, and both return "(null)" for a null
            // size.
            return CtxDimensionToString(dims);
        }
    }

    public static
    String
    CtxDimensionToString(Size dims)
    {
        if ( dims == null )
        {
            return "(null)";
        }
        else
        {
            return dims.getWidth() + "x" + dims.getHeight();
        }
    }

    public static
    String
    RectToString(RectF r)
    {
        if ( r == null )
        {
            return "(null)";
        }
        else
        {
            // Prints each value with two decimals in the default locale, followed by width and
            // height in brackets. For example, 1,2,5,8 prints "(1.00x2.00)-(5.00x8.00)
            // [4.00x6.00]".
            return String.format( "(%.2fx%.2f)-(%.2fx%.2f) [%.2fx%.2f]", r.left, r.top, r.right, r.bottom, r.right - r.left, r.bottom - r.top );
        }
    }

    public static
    String
    RectToString(Rect r)
    {
        if ( r == null )
        {
            return "(null)";
        }
        else
        {
            // Left 1, top 2, right 5 and bottom 8 give "(1,2)-(5,8) [4x6]".
            return "(" + r.left + "," + r.top + ")-(" + r.right + "," + r.bottom + ") [" + ( r.right - r.left ) + "x" + ( r.bottom - r.top ) + "]";
        }
    }

    public static
    void
    DumpByteBuffer(
                   String          sFileName,
                   ByteBuffer bb
                   )
    {
        // Reads capacity bytes starting at index 0. The buffer's limit must equal its capacity,
        // otherwise bb.get throws BufferUnderflowException.
        DumpByteBuffer(sFileName, bb, 0, bb.capacity());
    }

    private static
    void
    DumpByteBuffer(
                   String          sFileName,
                   ByteBuffer bb,
                   int             iOffset,
                   int             iLen
                   )
    {
        byte[] abJunk = new byte[iLen];

        ((Buffer) bb).position(iOffset);
        bb.get(abJunk);
        ((Buffer) bb).rewind();

        DumpByteArray(sFileName, abJunk);
    }

    private static
    void
    DumpByteArray(
                  String  sFileName,
                  byte[] abIn
                  )
    {
        FileOutputStream foutData = null;

        try
        {
            // Replaces any existing file with that name. An IOException is rethrown as an
            // unchecked RuntimeException that carries no message and no cause.
            foutData = new FileOutputStream(sFileName);

            foutData.write(abIn);
            foutData.close();
        }
        catch(IOException exc)
        {
            throw new RuntimeException();
        }
    }

    public static
    String
    VerticalSpansToString(List<Region.VerticalSpan> vsIn)
    {
        if ( vsIn == null )
        {
            return "null";
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            for ( Region.VerticalSpan span : vsIn )
            {
                // Each span adds a space followed by "top-bottom". For example, spans 0-10 and
                // 20-30 give " 0-10 20-30", and an empty list gives an empty string.
                sb
                    .append(' ')
                    .append(span.getTop())
                    .append('-')
                    .append(span.getBottom());
            }

            return sb.toString();
        }
    }

    public static
    boolean
    IsRegionEmpty(Region rgnIn)
    {
        if ( rgnIn == null )
        {
            // Treats a null region as not empty, so callers that only test emptiness can still get
            // a null region past this check.
            return false;
        }
        else
        {
            return rgnIn.IsEmpty();
        }
    }

    public static
    boolean
    DimsEqualRoundedToEven(
                           Size d1,
                           Size d2
                           )
    {
        // d2 is dereferenced here and d1 in the overload, so both must be non-null.
        return DimsEqualRoundedToEven(d1, d2.getWidth(), d2.getHeight());
    }

    public static
    boolean
    DimsEqualRoundedToEven(
                           Size d1,
                           int           iWidth2,
                           int           iHeight2
                           )
    {
        // ~1 clears bit 0, which rounds each dimension down to even before comparing. So 1920 and
        // 1921 match, while 1920 and 1922 do not.
        int iMask = ~ 1;

        return    ( d1.getWidth () & iMask ) == ( iWidth2  & iMask )
        && ( d1.getHeight() & iMask ) == ( iHeight2 & iMask );
    }
}
