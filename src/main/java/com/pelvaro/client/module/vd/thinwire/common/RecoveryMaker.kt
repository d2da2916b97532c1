/*
 * Builds a 21-byte recovery marker: a lead byte, then five little-endian 32-bit words taken from
 * successive Fibonacci values, the middle three XORed with the object size and two CRCs. The same
 * array is reused and returned on every call.
 */
package com.pelvaro.client.module.vd.thinwire.common

import com.pelvaro.hdx.client.util.Fibonacci
import com.pelvaro.hdx.client.util.LittleEndianUtils

/**
 * Makes recovery markers.
 *
 */
class RecoveryMaker {
	val markerArray = ByteArray(21)
	val fib: Fibonacci

	init {
		fib = Fibonacci()
	}

	fun getByteArray(objectSize: Int, crc1: Int, crc2: Int): ByteArray {
        var pos = 1
        fib.advance()
        pos = LittleEndianUtils.writeInt32At(markerArray, pos, fib.current)
        fib.advance()
        pos = LittleEndianUtils.writeInt32At(markerArray, pos, objectSize xor fib.current)
        fib.advance()
        pos = LittleEndianUtils.writeInt32At(markerArray, pos, crc1 xor fib.current)
        fib.advance()
        pos = LittleEndianUtils.writeInt32At(markerArray, pos, crc2 xor fib.current)
        fib.advance()
        LittleEndianUtils.writeInt32At(markerArray, pos, fib.current)
		return markerArray
	}

	/** Reset the recovery marker.  */
	fun reset() {
		// Byte 0 is written only here, so without a prior reset it stays zero.
		markerArray[0] = 0xB0.toByte()
		fib.reset()
	}

	/** Advance the fibonacci.  */
	fun stepFibonacci() {
		fib.advance()
	}
}
