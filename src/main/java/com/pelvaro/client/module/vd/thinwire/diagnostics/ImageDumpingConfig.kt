package com.pelvaro.client.module.vd.thinwire.diagnostics

import app.receiver.ReceiverConfigHolder

/**
 * Dump paths copied from the receiver settings when the object is built; each may be null.
 */
class ImageDumpingConfig {
    var strDumpH264Nalus: String?

    var strDumpH264Yuv: String?

    var strDumpH264Bgra: String?

    var strDumpLvb: String?

    var strDumpTwBitmaps: String?
    var strDumpTwBitmapsCompressed: String?

    init {
        strDumpH264Nalus = ReceiverConfigHolder.getSettings().h264NalusDumpPath
        strDumpH264Yuv = ReceiverConfigHolder.getSettings().h264YuvDumpPath
        strDumpH264Bgra = ReceiverConfigHolder.getSettings().h264BgraDumpPath
        strDumpLvb = ReceiverConfigHolder.getSettings().lvbDumpPath
        strDumpTwBitmaps = ReceiverConfigHolder.getSettings().twBitmapsDumpPath
        strDumpTwBitmapsCompressed = ReceiverConfigHolder.getSettings().twBitmapsCompressedDumpPath
    }
}
