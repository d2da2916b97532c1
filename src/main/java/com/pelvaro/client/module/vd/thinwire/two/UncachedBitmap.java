package com.pelvaro.client.module.vd.thinwire.two;

/**
 * State of a bitmap that arrives without caching; totalDataReceived grows toward encodedDataSize.
 */
class UncachedBitmap {
	int width = 0; //Dimensions of the uncached Bitmap.
	int height = 0;
	int colorFormat = 0; //The Color format of the Bitmap.
	int totalDataReceived = 0; //The total data received so far.
	int encodedDataSize = 0;	// < The total expected encoded data size.
	int deleteContext = 0;
	int controlByte = 0; // The cache control byte.
	
	int byteCodec = 0; // A byte field describing the manner in which the information is encoded.
	int imageQuality = 0; // A byte associated with the quality of the image.
	
	@Override
	public String toString() {
		return "UncachedBitmap{" +
				"width=" + width +
				", height=" + height +
				", colorFormat=" + colorFormat +
				", totalDataReceived=" + totalDataReceived +
				", encodedDataSize=" + encodedDataSize +
				", deleteContext=" + deleteContext +
				", controlByte=" + controlByte +
				", byteCodec=" + byteCodec +
				", imageQuality=" + imageQuality +
				'}';
	}
}
