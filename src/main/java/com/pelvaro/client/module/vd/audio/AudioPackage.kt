/*
 * Builds fixed five-byte control messages once, as shared precomputed arrays. ResourceAck carries
 * a resource ID and a release count, and DeviceData carries a device ID and an ack count. Each
 * message begins with a 0x80 byte.
 */
package com.pelvaro.client.module.vd.audio

class AudioPackage {

    class ResourceAck {
        companion object {

            /**
             * Layout is 0x80, resourceID, 0, releaseCount, 0; for example getBytes(1, 64) yields
             * 80 01 00 40 00 in hex.
             */
            fun getBytes(resourceID: Byte, releaseCount: Byte): ByteArray {
                return byteArrayOf(0x80.toByte(), resourceID, 0, releaseCount, 0)
            }

            /**
             * Always request next buffer
             */
            @JvmStatic
            val commandOneBytes = getBytes(1, 1)
            /**
             * These arrays are created once and handed out by reference, so a caller that writes
             * into one changes it for every later user.
             */
            @JvmStatic
            val dataOneBytes = getBytes(2, 1)

            @JvmStatic
            val commandBufferCountBytes = getBytes(1, 64)
            @JvmStatic
            val dataBufferCountBytes = getBytes(2, 64)

            /**
             * 0x83 does not fit a positive Byte, so toByte wraps it to -125 while keeping the same
             * bit pattern on the wire.
             */
            @JvmStatic
            val commandReadResponseBytes = getBytes(1, 0x83.toByte())

        }
    }

    class DeviceData {
        companion object {
            // Gets how many buffers you want to receive at a time.
            fun getBytes(deviceID: Byte, nAcks: Byte): ByteArray {
                // Layout is 0x80, 2, deviceID, nAcks, 0; the second byte is fixed at 2, unlike
                // ResourceAck where that slot carries the ID.
                return byteArrayOf(0x80.toByte(), 2, deviceID, nAcks, 0)
            }

            @JvmStatic
            val outputOneAckBytes = getBytes(1, 1)
            @JvmStatic
            val outputBufferCountBytes = getBytes(1, 64)
            @JvmStatic
            val inputBufferCountBytes = getBytes(2, 64)

            /**
             * Keyed by device ID: 1 gives the output count message and 2 the input one, and any
             * other key returns null.
             */
            @JvmStatic
            val bufferCountBytesDict: Map<Int, ByteArray> = mapOf(Pair(1, outputBufferCountBytes), Pair(2, inputBufferCountBytes))
        }
    }
}
