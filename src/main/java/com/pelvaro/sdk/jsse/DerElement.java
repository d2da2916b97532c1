package com.pelvaro.sdk.jsse;

/**
 * One DER element of an encoding: its tag byte, and where and how long its value is.
 */
class DerElement {
	private final int tag;
	private final int valueOffset;
	private final int length;

	DerElement(int tag, int valueOffset, int length) {
		this.tag = tag;
		this.valueOffset = valueOffset;
		this.length = length;
	}

	int getTag() {
		return tag;
	}

	int getValueOffset() {
		return valueOffset;
	}

	int getLength() {
		return length;
	}
}
