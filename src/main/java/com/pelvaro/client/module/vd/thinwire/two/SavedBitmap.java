/*
 * Pairs a bitmap with a region rectangle allocated once per instance.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

final class SavedBitmap
{
	Bitmap bitmap;

	final Rect2 region = new Rect2();
}
