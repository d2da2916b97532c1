/*
 * Holds one frame's pixel buffer, stride and size, which fill sets, asArray copies out and free
 * resets.
 */
package com.pelvaro.sdk.webcam.entities

import java.nio.ByteBuffer

class ArgbFrame {
    lateinit var data: ByteBuffer
        private set
    var dataStride: Int = 0
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    fun asArray(): ByteArray
      {
        // put copies from data's position to its limit and advances that position, so a repeat
        // call copies nothing.
        val byteArr  = ByteArray(data.capacity())
          ByteBuffer.wrap(byteArr).put(data)

        return byteArr
      }
    fun fill(data : ByteBuffer, dataStride : Int, width : Int, height : Int)
      {
        this.data       = data
        this.dataStride = dataStride
        this.width      = width
        this.height     = height
      }
    fun free()
      {

        // Keeps data initialized after free.
        this.data       = ByteBuffer.allocate(1)
        this.dataStride = 0
        this.width      = 0
        this.height     = 0
      }
}
