package com.pelvaro.client.module.vd.usb.USBStruct

/* dynamic sized buffer. for example data of chunked xfer*/
class USBVarBuf {


        /**
         * byteCount gives the number of valid bytes, which may be fewer than data's length.
         */
        @JvmField
        var data: ByteArray? = null
        @JvmField
        var byteCount = 0
}
