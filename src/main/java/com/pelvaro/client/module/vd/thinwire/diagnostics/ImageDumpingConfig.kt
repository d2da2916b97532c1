/*
 * Snapshots six nullable image-dumping setting strings from the receiver settings when the object
 * is constructed. An instance never re-reads them, so a new instance is needed to see changed
 * settings.
 */
package com.pelvaro.client.module.vd.thinwire.diagnostics

import app.receiver.ReceiverConfigHolder

class ImageDumpingConfig {
    var strDumpH264Nalus: String?

    var strDumpH264Yuv: String?

    var strDumpH264Bgra: String?

    var strDumpLvb: String?

    var strDumpTwBitmaps: String?
    var strDumpTwBitmapsCompressed: String?

    init {
        // Each field is read through a separate getSettings() call.
        strDumpH264Nalus = ReceiverConfigHolder.getSettings().dumpH264NalusValue
        strDumpH264Yuv = ReceiverConfigHolder.getSettings().dumpH264YuvValue
        strDumpH264Bgra = ReceiverConfigHolder.getSettings().dumpH264BgraValue
        strDumpLvb = ReceiverConfigHolder.getSettings().dumpLvbValue
        strDumpTwBitmaps = ReceiverConfigHolder.getSettings().dumpTwBitmapsValue
        strDumpTwBitmapsCompressed = ReceiverConfigHolder.getSettings().dumpTwBitmapsCompressedValue
    }
}
