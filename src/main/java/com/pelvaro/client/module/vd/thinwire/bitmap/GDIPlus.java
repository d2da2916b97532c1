/*
 * Renders gradient fills for a graphics context on an off-screen Android bitmap, then copies the
 * painted area into the context. GradientFill is the entry point: it sizes the shared bitmap to
 * the context, then calls FillTriangle or FillRect for each mesh element whose indices are in
 * range. Those methods build LinearGradient shaders on the one Paint and Canvas and finish with
 * ctx.copyPixels. The class is a lazily created singleton, so every caller shares its bitmap,
 * canvas, paint and scratch arrays.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;
import app.geometry.Rect2;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class GDIPlus 
{
	/**
	 * Transparent white; triangle mode clears the bitmap to it so only the painted triangles carry
	 * alpha.
	 */
	private static final int ZERO_ALPHA_COLOR = 0x00FFFFFF;
	/**
	 * Marks that no third vertex was chosen for the second triangle pass.
	 */
	private static final int INVAL_INDEX = -1;
	
	private static GDIPlus mGDISingleton;
	private android.graphics.Bitmap mGDIBitmap = null;
	private int[] mColorList = new int[2];
	private Point2 mStartP = new Point2();
	private Point2 mStopP = new Point2();
	private Paint mPaint = new Paint();
	private Rect mGradientRect = new Rect();
	private Rect2 mCtxRect = new Rect2();

	/**
	 * Three x,y pairs for drawVertices; mTexs gets the same coordinates, so the shader is sampled
	 * in canvas space.
	 */
	private float[] mVerts = new float[6];
	private float[] mTexs = new float[6];
	/**
	 * Gradient stops: the first colour sits at the start point and the second at the stop point.
	 */
	private float[] mLocns = new float[]{0.0f, 1f};
	private Canvas mCanvas = new Canvas();
	
	/**
	 * Fills the axis-aligned rectangle whose corners are the vertices at indices[nOffset] and
	 * indices[nOffset + 1], with a gradient from the first vertex's colour to the second's. It
	 * runs vertically when mode is 1 and horizontally otherwise; e.g. corners (10,20) and (50,60)
	 * in horizontal mode give a gradient from (10,20) to (50,20), clipped to the rectangle 10,20
	 * to 50,60.
	 */
	private void FillRect(GraphicsContext ctx, int mode, GraphTrivertexData[] vertex, int[] indices, int nOffset)
	{
		GraphTrivertexData v1 = vertex[indices[nOffset]];
		GraphTrivertexData v2 = vertex[indices[nOffset + 1]];
		
		// OR-ing 0xff000000 forces full alpha, so the rectangle fill is opaque.
		mColorList[0] = (v1.getRed() << 8) | v1.getGreen() | ((v1.getBlue() >>> 0x8)) | 0xff000000; // The ARGB value of the first color.
		mColorList[1] = (vertex[indices[nOffset + 1]].getRed() << 8) | vertex[indices[nOffset + 1]].getGreen() | ((vertex[indices[nOffset + 1]].getBlue() >>> 0x8)) | 0xff000000; // The ARGB value of the second color.
		
		mStartP.set(v1.getP().getX(), v1.getP().getY());
		if (mode == 1) // vertical gradient
			mStopP.set(v1.getP().getX(), v2.getP().getY());
		else
			mStopP.set(v2.getP().getX(), v1.getP().getY());
		
		Shader shader = new LinearGradient(mStartP.getX(), mStartP.getY(), mStopP.getX(), mStopP.getY(), mColorList, mLocns, Shader.TileMode.MIRROR);
		mPaint.setShader(shader);
		mGradientRect.set(mStartP.getX(), mStartP.getY(), v2.getP().getX(), v2.getP().getY());
		// save and restore keep this clip local to the fill, so the next fill starts from an
		// unclipped canvas.
		mCanvas.save();
		
		mCanvas.clipRect(mGradientRect);
		mCanvas.drawPaint(mPaint);
		
		// get the region affected by encompassing gradient filled region
		Rect clip = mCanvas.getClipBounds();
		// The bounds were read before restore, so they still hold the rectangle intersected with
		// the bitmap, which is the region copied to the context.
		mCanvas.restore();
		mCtxRect.set(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
		ctx.copyPixels(mGDIBitmap, mCtxRect);		
	}
	
	/**
	 * Fills the triangle named by indices[nOffset..nOffset + 2] with a horizontal gradient from
	 * the leftmost vertex's colour to the rightmost's. When another vertex is the top or bottom
	 * one, a second pass overlays its colour fading to transparent. Example: (0,0), (10,0), (5,8)
	 * gives leftmost 0, rightmost 1, top 0 (ties keep the first) and bottom 2, so vertex 2's
	 * colour fades from y 8 up to y 0.
	 */
	private void FillTriangle(GraphicsContext ctx, int mode, GraphTrivertexData[] vertex, int[] indices, int nOffset, int nCount)
	{
		GraphTrivertexData[] tVertex = new GraphTrivertexData[3];
		// At most three vertices take part in the extent search below.
		if (nCount > tVertex.length)
			nCount = tVertex.length;
		int[] tindices =  new int[] {indices[nOffset], indices[nOffset + 1], indices[nOffset + 2]};
		tVertex[0] = vertex[tindices[0]];		
		tVertex[1] = vertex[tindices[1]];
		tVertex[2] = vertex[tindices[2]];	
		
		int minx = tVertex[0].getP().getX();
		int maxx = tVertex[0].getP().getX();		
		int miny = tVertex[0].getP().getY();	
		int maxy = tVertex[0].getP().getY();
		int dminx = 0;
		int dmaxx = 0;
		int dminy = 0;
		int dmaxy = 0;
		
		// Tracks the bounding box and which vertex holds each extreme; strict comparisons keep the
		// earliest vertex on ties.
		for (int i = 1; i < nCount; i++)
		{
			int x = tVertex[i].getP().getX();
			int y = tVertex[i].getP().getY();
			if (x < minx)
			{ 
				minx = x;
				dminx = i;
			}
			else if (x > maxx)
			{
				maxx = x;
				dmaxx = i;
			}			
			if (y < miny)
			{
				miny = y;
				dminy = i;
			}
			else if (y > maxy)
			{
				maxy = y;
				dmaxy = i;
			}
		}
		// A triangle lying wholly left of or above the origin draws nothing.
		if (maxx < 0 || maxy < 0)
			return;
		int dy = maxy - miny;

		// A triangle with zero width or zero height is degenerate and is skipped.
		if((maxx == minx) || (maxy == miny))
			return;
	
		mColorList[0] = tVertex[dminx].getGreen() | (tVertex[dminx].getRed() << 8) | ((tVertex[dminx].getBlue() >>> 0x8)) | 0xff000000; // The ARGB value of the first color.
		mColorList[1] = tVertex[dmaxx].getGreen() | (tVertex[dmaxx].getRed() << 8) | ((tVertex[dmaxx].getBlue() >>> 0x8)) | 0xff000000; // The ARGB value of the second color.
		
		// The gradient spans exactly the box width from the leftmost vertex, so the second colour
		// lands on the rightmost x.
		Shader shader = new LinearGradient(tVertex[dminx].getP().getX(), tVertex[dminx].getP().getY(),
		 		tVertex[dminx].getP().getX() + (maxx - minx), tVertex[dminx].getP().getY(), mColorList, null, Shader.TileMode.MIRROR);
		mPaint.setShader(shader);
		
		if ((2 * nCount) > mVerts.length)
			nCount = 3; // limit to the capacity of the vertex buffer
	
		for(int t = 0 ; t < nCount ; t++)
		{
			setXY(mVerts, t, tVertex[t].getP().getX(), tVertex[t].getP().getY());
			setXY(mTexs, t, tVertex[t].getP().getX(), tVertex[t].getP().getY());
		}
		mCanvas.save();
		// Both passes draw the same triangle; the second, partly transparent pass is painted over
		// the first.
		mCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, mVerts.length, mVerts, 0, mTexs, 0, null, 0, null, 0, 0, mPaint);
		
		// 2nd draw, if the 3rd point exists on a different line
		int ret = INVAL_INDEX;
		// Prefers the top vertex when it is neither x extreme, otherwise the bottom vertex.
		if (dminy != dminx && dminy != dmaxx)
		{
			mStartP.set(minx, miny);
			mStopP.set(minx, miny + dy);
			ret = dminy;
		}
		else if (dmaxy != dminx && dmaxy != dmaxx)
		{
			mStartP.set(minx, miny + dy);
			mStopP.set(minx, miny);
			ret = dmaxy;
		}

		if (ret > INVAL_INDEX)
		{
			mColorList[0] = tVertex[ret].getGreen() | (tVertex[ret].getRed() << 8) | ((tVertex[ret].getBlue() >>> 0x8)) | 0xff000000; // The ARGB value of the first color.
			mColorList[1] = mColorList[0] & 0x00FFFFFF; // mColorList[0] with 0 alpha value. The ARGB value of the second color.
		
			Shader shader2 = new LinearGradient(mStartP.getX(), mStartP.getY(), mStopP.getX(), mStopP.getY(), mColorList, null, Shader.TileMode.MIRROR);
			mPaint.setShader(shader2);
			mCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, mVerts.length, mVerts, 0, mTexs, 0, null, 0, null, 0, 0, mPaint);			
		}
				
		// get the region affected by encompassing gradient filled region
		Rect clip = mCanvas.getClipBounds();
		mCanvas.restore();
		// No clip was set here, so these bounds cover the whole off-screen bitmap and the whole
		// bitmap is copied.
		mCtxRect.set(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
		ctx.copyPixels(mGDIBitmap, mCtxRect);
	}

	
	private GDIPlus()
	{
	}
	

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static GDIPlus getSingletonObject() 
	{
		if (mGDISingleton == null)
		{
			mGDISingleton = new GDIPlus();
		}
		return mGDISingleton;
	}

	/**
	 * Stores point pRow as the pair at 2*pRow and 2*pRow + 1.
	 */
	private static void setXY(float[] tPoints, int pRow, float pX, float pY)
	{
	   tPoints[pRow*2]     = pX;
	   tPoints[pRow*2 + 1] = pY;
	}

	/**
	 * True when indices[nOffset..nOffset + count - 1] all exist and each names a vertex below
	 * nVertexCount. Writing the bound as nOffset > length - count forms no sum; with length 6 and
	 * count 3, offsets 0 to 3 pass.
	 */
	private static boolean indicesInRange(int[] indices, int nOffset, int count, int nVertexCount)
	{
		if (indices == null || nOffset < 0 || nOffset > indices.length - count)
			return false;
		for (int i = nOffset; i < nOffset + count; i++)
		{
			if (indices[i] < 0 || indices[i] >= nVertexCount)
				return false;
		}
		return true;
	}
	
	/**
	 * N limits how many vertices feed the extent check, nMeshElements counts the shapes and
	 * nVertex is the stride between shapes in indices. Mode 2 fills triangles; any other mode
	 * fills rectangles, and mode 1 makes them vertical.
	 */
	public void GradientFill(GraphicsContext ctx, int mode, int N, GraphTrivertexData[] vertex, int[]indices, int nMeshElements, int nVertex)
	{
		if (vertex == null || vertex.length == 0)
			return;
		// Clamping N keeps the extent loop inside vertex.
		if (N > vertex.length)
			N = vertex.length;
		int maxx = vertex[0].getP().getX();
		int maxy = vertex[0].getP().getY();
		for (int i = 1; i < N; i++)
		{
			if (maxx < vertex[i].getP().getX())
				maxx = vertex[i].getP().getX();
			if (maxy < vertex[i].getP().getY())
				maxy = vertex[i].getP().getY();
		}
		// Nothing can reach the screen when every x or every y is negative.
		if (maxx < 0 || maxy < 0)
			return;
			
		int newHeight = ctx.getSize().getHeight();
		int newWidth = ctx.getSize().getWidth();
		
		// The bitmap matches the context when created and is replaced only when the context
		// outgrows it, so it never shrinks.
		if (mGDIBitmap == null)
		{
			mGDIBitmap =  android.graphics.Bitmap.createBitmap(newWidth, newHeight, android.graphics.Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mGDIBitmap);
		}
		else
		{
			if ((newWidth > mGDIBitmap.getWidth()) || (newHeight > mGDIBitmap.getHeight()))
			{
			    mGDIBitmap.recycle();
				mGDIBitmap = android.graphics.Bitmap.createBitmap(newWidth, newHeight, android.graphics.Bitmap.Config.ARGB_8888);
				mCanvas.setBitmap(mGDIBitmap);
			}		
		}

		if (mode == GraphTrivertexData.TW2_GRADIENT_FILL_TRIANGLE)
		{
			// Cleared once per call, so all triangles of this call accumulate on the bitmap.
			mGDIBitmap.eraseColor(ZERO_ALPHA_COLOR);

			for (int i = 0; i < nMeshElements; i++)				
			{
				// Shapes start nVertex indices apart; a shape with out-of-range indices is skipped
				// rather than failing.
				int nOffset = i * nVertex;
				if (!indicesInRange(indices, nOffset, GraphTrivertexData.TRIANGLE_MESH_SIZE, vertex.length))
					continue;
				FillTriangle(ctx, mode, vertex, indices, nOffset, nVertex);
			}
		}
		else
		{
			for (int i = 0; i < nMeshElements; i++)
			{
				int nOffset = i * nVertex;
				if (!indicesInRange(indices, nOffset, GraphTrivertexData.RECT_MESH_SIZE, vertex.length))
					continue;
				FillRect(ctx, mode, vertex, indices, nOffset);
			}
		}
	}
}
