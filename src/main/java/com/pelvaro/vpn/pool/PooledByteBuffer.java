/*
 * A pool entry holding one ByteBuffer, for pools whose create returns the entry itself.
 */
package com.pelvaro.vpn.pool;

import java.nio.ByteBuffer;

public class PooledByteBuffer extends PoolableObject {
	private final ByteBuffer buf;
	
	public ByteBuffer getBuf() {
		return buf;
	}
	
	public PooledByteBuffer(ByteBuffer data) {
		buf = data;
	}
}
