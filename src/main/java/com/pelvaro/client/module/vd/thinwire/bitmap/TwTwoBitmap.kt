/*
 * Keeps one bitmap's size, codec, pixel format and a private copy of its data.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap

class TwTwoBitmap(iWidth: Int, iHeight: Int, iControlByte: Int, abData: ByteArray, iOffset: Int, iLength: Int) {
	val iWidth: Int
	val iHeight: Int
	var iCodec: Int
	var iPixelFormat: Int
	var abData: ByteArray

	init {
		this.iWidth = iWidth
		this.iHeight = iHeight
		// High nibble is codec, low nibble pixel format: 0x32 gives 3 and 2.
		iCodec = iControlByte ushr 4
		iPixelFormat = iControlByte and 15
		val datalength = iLength
		this.abData = ByteArray(datalength)
		System.arraycopy(abData, iOffset, this.abData, 0, datalength)
	}
}
