package com.pelvaro.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 *  Class which would store all monitor specific parameters and provide you access to them.
 */

public class CtxDisplayScreen {

	/**
	 * The Display Id
	 */
	private int mDisplayId;
	/**
	 * Display Name
	 */
	private String mName;
	/**
	 * Display Size Logical
	 */
	private Point mSize;
	/**
	 * Dispay Size Physical
	 */
	private Point mRealSize;
	/**
	 * Display Rotation
	 */
	private int mRotation;
	/**
	 * Display State
	 */
	private int mState;
	/**
	 * Dispay Flags
	 */
	private int mFlags;
	/**
	 * Display Logical Density
	 */
	private float mDensity;
	/**
	 * Display Logical DPI
	 */
	private int mDensityDPI;
	/**
	 * Display Logical Scaled Density
	 */
	private float mScaledDensity;
	/**
	 * Display Physical Density
	 */
	private float mRealDensity;

	/**
	 * Display Physical DPI
	 */
	private int mRealDensityDPI;
	/**
	 * Display Physical Scaled Density
	 */
	private float mRealScaledDensity;

	/**
	 * Display Insets
	 */
	private Rect mInsets;
	/**
	 * The topology offset which defines state the topology of the  monitors.
	 */
	private Point mTopologyOffset;


	/**
	 * Copies size, realSize and insets so later changes to the caller's objects do not reach this
	 * instance; topologyOffset is stored by reference, and getTopologyOffset hands out copies.
	 * None of the Point or Rect arguments may be null.
	 */
	public CtxDisplayScreen(int displayId, String name,
			Point size, Point realSize, int rotation,
			int state, int flags, Rect insets,
			float density, int densityDPI, float scaledDensity,
			float realDensity, int realDensityDPI, float realScaledDensity,
			Point topologyOffset) {
		super();
		mDisplayId = displayId;
		mName = name;
		mSize = new Point(size.x, size.y);
		mRealSize = new Point(realSize.x, realSize.y);
		mRotation = rotation;
		mState = state;
		mFlags = flags;
		mInsets = new Rect(insets.left, insets.top, insets.right, insets.bottom);
		mDensity = density;
		mDensityDPI = densityDPI;
		mScaledDensity = scaledDensity;
		mRealDensity = realDensity;
		mRealDensityDPI = realDensityDPI;
		mRealScaledDensity = realScaledDensity;
		mTopologyOffset = topologyOffset;
	}
	/**
	 * @return the density in logical
	 */
	public float getDensity() {
		return mDensity;
	}
	/**
	 * @return the density dpi in logical
	 */
	public int getDensityDpi() {
		return mDensityDPI;
	}

	/**
	 * @return the displayId
	 */
	public int getDisplayId() {
		return mDisplayId;
	}


	/**
	 * @return the flags
	 */
	public int getFlags() {
		return mFlags;
	}


	/**
	 * @return the insets
	 */
	public Rect getInsets() {
		// Returns a new Rect on every call so callers cannot change the stored insets.
		return new Rect(mInsets.left, mInsets.top,mInsets.right, mInsets.bottom);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the realDensity
	 */
	public float getRealDensity() {
		return mRealDensity;
	}
	/**
	 * @return the density dpi in physical
	 */
	public int getRealDensityDpi() {
		return mRealDensityDPI;
	}

	/**
	 * @return the real scaled density in physical
	 */
	public float getRealScaledDensity() {
		return mRealScaledDensity;
	}


	/**
	 * @return the realSize
	 */
	public Point getRealSize() {
		// Returns a copy; changing the returned Point does not change this display's physical
		// size.
		return new Point(mRealSize.x, mRealSize.y);
	}


	/**
	 * @return the rotation
	 */
	public int getRotation() {
		return mRotation;
	}



	/**
	 * @return the scaledDensity
	 */
	public float getScaledDensity() {
		return mScaledDensity;
	}


	/**
	 * @return the size
	 */
	public Point getSize() {
		// Returns a copy of the logical size, read from Display.getSize when the object was built.
		return new Point(mSize.x, mSize.y);
	}


	/**
	 * @return the state
	 */
	public int getState() {
		return mState;
	}
	
	
	
	/**
	 * @return the mTopologyOffset
	 */
	public Point getTopologyOffset() {
		// A copy of the offset of this display's top-left corner in the combined screen space; it
		// stays (0,0) unless the ChromeBook topology query filled it in.
		return new Point(mTopologyOffset.x, mTopologyOffset.y);
	}


	/**
	 * Debug text listing every field; insets and offset use the Rect and Point string forms.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CtxDisplayScreen:");
		sb.append(" { ");
		sb.append("DisplayId").append("='").append(mDisplayId).append("', ");
		sb.append("mName").append("='").append(mName).append("', ");
		sb.append("mSize").append("='x=").append(mSize.x).append(", y=").append(mSize.y).append("', ");
		sb.append("mRealSize").append("='x=").append(mRealSize.x).append(", y=").append(mRealSize.y).append("', ");
		sb.append("mRotation").append("='").append(mRotation).append("', ");
		sb.append("mState").append("='").append(mState).append("', ");
		sb.append("mFlags").append("='").append(mFlags).append("', ");
		sb.append("mDensity").append("='").append(mDensity).append("', ");
		sb.append("mDensityDPI").append("='").append(mDensityDPI).append("', ");
		sb.append("mScaledDensity").append("='").append(mScaledDensity).append("', ");
		sb.append("mRealDensity").append("='").append(mRealDensity).append("', ");
		sb.append("mRealDensityDPI").append("='").append(mRealDensityDPI).append("', ");
		sb.append("mRealScaledDensity").append("='").append(mRealScaledDensity).append("', ");
		sb.append("mInsets").append("='").append(mInsets.toShortString()).append("', ");
		sb.append("mTopologyOffset").append("='").append(mTopologyOffset.toString()).append("'}");
		return sb.toString();
	}

}
