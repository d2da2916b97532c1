/*
 * Mutable gradient vertex: getP returns the stored point itself, so callers set coordinates on it
 * directly, while red, green and blue are separate ints.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;

/**
 * Holds a gradient fill vertex: its position and colour components.
 */
public class GraphTrivertexData {

	public static final int TW2_GRADIENT_FILL_RECT_H = 0;
	public static final int TW2_GRADIENT_FILL_TRIANGLE = 2;
	private Point2 point = new Point2();
	private int Red;
	private int Green;
	private int Blue;
	
	/**
	 * Indices used per mesh element: three for a triangle, two opposite corners for a rectangle.
	 */
	public static final int TRIANGLE_MESH_SIZE = 3;
	public static final int RECT_MESH_SIZE = 2;

	public int getBlue() {
		return Blue;
	}

	public int getGreen() {
		return Green;
	}

	public Point2 getP() {
		return  point;
	}

	public int getRed() {
		return Red;
	}

	public void setBlue(int pBlue) {
		Blue = pBlue;
	}

	public void setGreen(int pGreen) {
		Green = pGreen;
	}

	

	public void setRed(int pRed) {
		Red = pRed;
	}
}
