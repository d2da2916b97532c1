package com.pelvaro.client.module.vd.twi.appswitcher

import android.graphics.Bitmap
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.util.LogFacade
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared static state for app-switcher previews, keyed by host ID and safe for concurrent access.
 */
internal class TwiAppSwitcherContext {
    companion object {
        val TAG = "TwiAppSwitcherContext"
        val previewRawDataMap = ConcurrentHashMap<Int, TwiPreviewRawData>()
        val TwiAppSwitcherContextTag = "TwiAppSwitcherContext"

        /*
         * This function stores the TwiPreviewRawData pulled from packet into previewRawDataMap, keyed by its hostID
         */
        fun addRawDataToMap(rawData: TwiPreviewRawData): TwiPreviewRawData? {
            // Replaces any earlier entry for the same host ID and returns the replaced value.
            return previewRawDataMap.put(rawData.hostID, rawData)
        }

        /*
         * This function return TwiPreviewRawData for given hostID from previewRawDataMap
         */
        fun getRawDataFromMap(hostID: Int): TwiPreviewRawData? {
            return previewRawDataMap[hostID]
        }

        /*
         * This function checks if AppID is present in previewRawDataMap and merging of previewRawData is not complete for that AppID.
         */
        fun isPreviewRawDataBeingMerged(hostId: Int): Boolean {
            // An unknown host ID counts as not being merged.
            val previewRawData = previewRawDataMap[hostId] ?: return false
            return previewRawData.let {
                // Only extended packets can be mid-merge; a single-packet preview is never
                // reported as merging.
                it.isPacketExtended && !it.isPacketMergeComplete
            }
        }

        /*
         * This function takes twiPreviewRawData stored in hashMap and submits it to be parsed asynchronously,RawData is submitted to the thread pool of particular windowInfo of given appID
         */
        fun parseBitmapRawDataAsync(rawData: TwiPreviewRawData) {
            // Retrieve the currentWindowInfo of current AppID from the window store if exists otherwise return
            val currentWindowInfo = TwiWindowManager.getWindowStore()[rawData.hostID.toLong()] ?: return
            // Parsing runs on the window's own executor, so previews of one window are parsed in
            // submission order; windows not in the store are dropped.
            currentWindowInfo.bitmapParseExecutor.execute {
                parseBitmapRawDataInternal(rawData, currentWindowInfo)
            }
        }

        /*
         * This function Parses the data and logs parsing time for the window
         * If parsing is successful, updates the bitmap, Else logs an error
         */
        fun parseBitmapRawDataInternal(
            rawData: TwiPreviewRawData,
            windowInfo: TwiWindowInfo
        ): Boolean {
            val rawPreviewBytes = rawData.getPreviewDataBytes()
            val previewBitmap: Bitmap?

            LogFacade.logger.logVerbose(
                "AppSwitcherFeature Performance",
                "preview decompression begins," + " appID: " + rawData.hostID +
                ", App Name: " + windowInfo.appName + ", size: " + rawPreviewBytes.size
            )

            val startTime = System.currentTimeMillis()
            // The native RLE output is handed on with the differential flag, so a delta preview
            // can build on earlier state for this host.
            previewBitmap = AppSwitcherBitmapParser.processDecompressedBitmap(
                decompressRLEWindow(rawPreviewBytes, rawPreviewBytes.size),
                rawData.isDifferentialBitmap,rawData.hostID
            )
            LogFacade.logger.logVerbose(
                "AppSwitcherFeature Performance",
                "preview decompression end,timing=" + (System.currentTimeMillis() - startTime).toString() + " ms"
            )
            // A null result leaves the previous preview bitmap in place.
            if (previewBitmap != null) {
                windowInfo.previewBitmap = previewBitmap
                return true
            } else {
                LogFacade.logger.logVerbose(TAG, "Bitmap Generation Failed returned null")
                return false
            }
        }


        private external fun decompressRLEWindowNative(pSrc: ByteArray, ulSrcLen: Int): ByteArray


        fun decompressRLEWindow(pSrc: ByteArray, ulSrcLen: Int): ByteArray = decompressRLEWindowNative(pSrc,ulSrcLen)

        /**
         * Reads one preview record header and its data, consuming exactly packetLength bytes from
         * the stream.
         */
        fun parseTwiPreviewPacketFromWire(
            virtualStream: VirtualStream,
            previewPacket: TwiPreviewPacket,
            packetLength: Int
        ): Int {
            var encodedDataLen = packetLength

            previewPacket.let {
                it.hostID = virtualStream.readInt4()
                it.extraFlags = virtualStream.readInt2()
                it.previewInfoOffset = virtualStream.readInt2()
                it.previewInfoByteCount = virtualStream.readInt2()

                // Header is 4 + 3*2 = 10 bytes: host ID, flags, preview offset and byte count.
                encodedDataLen -= Int.SIZE_BYTES + 3 * Short.SIZE_BYTES
                // The total extended size is present only when both 0x40 and 0x80 are set.
                if ((it.extraFlags and 0x40) != 0 && (it.extraFlags and 0x80) != 0) {
                    it.extendedDataTotalByteCount = virtualStream.readInt4()
                    encodedDataLen -= Int.SIZE_BYTES
                }

                /*
                 * If we have a gap between the variable-length data formatted as a window store
                 * record and the bitmap preview data <tupretty, bitmap image>, we need to ignore
                 * the bytes of data between it the current location of the variable-length data and
                 * the beginning of the bitmap preview data. So, we seek forward in the stream.
                 */
                val compressedBitmapDataOffset = (packetLength - encodedDataLen - it.previewInfoOffset)
                if (compressedBitmapDataOffset > 0) {
                    encodedDataLen -= compressedBitmapDataOffset
                    virtualStream.skipBytes(compressedBitmapDataOffset)
                }

                // Flag 0x2000 marks a differential preview.
                if ((it.extraFlags and 0x2000) != 0) {
                    it.isDifferentialBitmap = true
                }
                // With 0x80 set the preview continues past this packet, so the full declared count
                // is read; otherwise it is clamped to what remains after the offset, e.g. count
                // 500 with 300 remaining reads 300.
                val compressedPreviewBytesToRead = if ((it.extraFlags and 0x80) != 0) {
                    //Window is too large to extract the value from the packetLength
                    it.previewInfoByteCount
                } else {
                    (packetLength - it.previewInfoOffset).let { remainingLength ->
                        if (it.previewInfoByteCount <= remainingLength) {
                            it.previewInfoByteCount
                        } else {
                            remainingLength
                        }
                    }
                }

                // We populate the current packet preview data which may be partly of completely what the entire bitmap is.
                if (compressedPreviewBytesToRead > 0) {
                    it.currentPacketPreviewData = ByteArray(compressedPreviewBytesToRead)
                    virtualStream.readBytes(it.currentPacketPreviewData,0,compressedPreviewBytesToRead)
                    encodedDataLen -= compressedPreviewBytesToRead
                }

                /*
                 * In case there is more data provided by the packet we skip it so that the next
                 * window store record starts at the beginning of the subsequent packet.
                 */
                if (encodedDataLen > 0) {
                    virtualStream.skipBytes(encodedDataLen)
                }
                return encodedDataLen
            }
        }
    }
}
