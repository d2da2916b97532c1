/*
 * Builds the little-endian packets sent on the Euem virtual channel: startup timings, connection
 * info, reconnect counts, round-trip data and JSON metrics. Each packet except the round-trip
 * start begins with EuemVdCommandHeader.serialize, given the total size and a command number.
 * Fixed fields follow, holding offsets to NUL-terminated UTF-8 strings or to 5-byte duration
 * entries. Startup data comes from the shared EuemInfo state. The metrics functions split JSON
 * into chunks and write them to a VirtualStream only after EuemVcConstants.bindComplete is true.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.client.module.vd.euem.EuemVcConstants.EUEMVD_METRIC_TYPES
import com.pelvaro.client.module.vd.euem.FrameMetricsIcaResult.duration
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.util.LogFacade
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Date

object EuemPacketHelper {
    /**
     * Splits a time into upper and lower 32 bits, so 0x100000005 gives hiBit 1 and loBit 5. The
     * shift is arithmetic, so the -1 default gives hiBit -1.
     */
    fun SplitLongInt(time: Long): TimeWithLowHighBit {
        val timeWithLowHighBit: TimeWithLowHighBit = TimeWithLowHighBit()
        timeWithLowHighBit.hiBit = time shr 32
        timeWithLowHighBit.loBit = time and 0xFFFFFFFFL
        return timeWithLowHighBit
    }

    fun createClientStartupPacket(): ByteArray {
        var durationCount: Int = 0
        val appName: String = EuemInfo.getAppName()
        // Both lengths count the NUL byte written after each string.
        val appnameLength: Int = appName.length + 1
        val launchMechanismLen: String = EuemInfo.getLaunchMechanismLen()
        val mechanismLenLength: Int = launchMechanismLen.length + 1
        // Versions above 2 carry four extra durations: the SCD start and end times split into low and high parts
        if (EuemInfo.getVersionClientEuem() > 2) {
            durationCount = EuemInfo.getDurationarrayStartupTime().size
            durationCount = 4 + durationCount
        } else {
            durationCount = EuemInfo.getDurationarrayStartupTime().size
        }
        // Command 9; the size is 18 bytes up to the app name, then both strings, then 5 bytes per
        // duration. For example, app name "Mail" (5), mechanism "ICA" (4) and three durations at
        // version 3 (7 entries) give 18 + 4 + 5 + 35 = 62.
        val euembyte: ByteArrayOutputStream = ByteArrayOutputStream(18 + mechanismLenLength + appnameLength + (durationCount * 5))
        EuemVdCommandHeader.serialize(euembyte, 18 + mechanismLenLength + appnameLength + (durationCount * 5), 9)
        euembyte.write(EuemInfo.getStartupFlag())
        euembyte.write(0x00)
        LittleEndianUtils.writeUInt16(euembyte, appnameLength)
        LittleEndianUtils.writeUInt16(euembyte, 18)
        LittleEndianUtils.writeUInt16(euembyte, 18 + appnameLength + mechanismLenLength)
        euembyte.write((durationCount))
        euembyte.write(0x5)
        LittleEndianUtils.writeUInt16(euembyte, mechanismLenLength)
        LittleEndianUtils.writeUInt16(euembyte, 18 + appnameLength)
        euembyte.write(EuemInfo.getAppName().toByteArray(Charsets.UTF_8))
        euembyte.write(0x00)
        euembyte.write(EuemInfo.getLaunchMechanismLen().toByteArray(Charsets.UTF_8))
        euembyte.write(0x00)
        // The four SCD entries are appended to the shared EuemInfo list itself, matching the count
        // taken earlier as the old size plus 4. The end time is read from the clock at this point.
        if (EuemInfo.getVersionClientEuem() > 2) {
            var scdTimeValue: TimeWithLowHighBit = SplitLongInt(EuemInfo.getStartScdTime())
            EuemInfo.getDurationarrayStartupTime().add(duration(15, scdTimeValue.loBit))
            EuemInfo.getDurationarrayStartupTime().add(duration(14, scdTimeValue.hiBit))
            scdTimeValue = SplitLongInt(Date().time)
            EuemInfo.getDurationarrayStartupTime().add(duration(17, scdTimeValue.loBit))
            EuemInfo.getDurationarrayStartupTime().add(duration(16, scdTimeValue.hiBit))
        }
        var startupTimeSize: Int = EuemInfo.getDurationarrayStartupTime().size
        var euemDurationArrIndex: Int = 0
        while (euemDurationArrIndex < startupTimeSize) {
            LittleEndianUtils.writeUInt32(euembyte, EuemInfo.getDurationarrayStartupTime().get(euemDurationArrIndex).durationLength.toInt())
            euembyte.write(EuemInfo.getDurationarrayStartupTime().get(euemDurationArrIndex).durationLength.toInt())
            euemDurationArrIndex++
        }
        LogFacade.logInfo("EUEM", "appName= ${EuemInfo.getAppName()} ," +
                "launchMechanismLen = ${EuemInfo.getLaunchMechanismLen()}, versionClientEuem = ${EuemInfo.getVersionClientEuem()}, durationarrayStartupTime size = ${EuemInfo.getDurationarrayStartupTime().size},startupFlag = ${EuemInfo.getStartupFlag()}")
        startupTimeSize = EuemInfo.getDurationarrayStartupTime().size
        euemDurationArrIndex = 0
        while (euemDurationArrIndex < startupTimeSize) {
            // Each entry's id indexes durationIds, so every id must be a valid index there.
            LogFacade.logVerbose("EUEM", "eueminfo id = ${EuemVcConstants.durationIds[EuemInfo.getDurationarrayStartupTime().get(euemDurationArrIndex).id]} " +
                    "eueminfo duration =${EuemInfo.getDurationarrayStartupTime().get(euemDurationArrIndex).durationLength} ")
            euemDurationArrIndex++
        }
        return euembyte.toByteArray();
    }

    @Throws(IOException::class)
    fun createConnectionInfoBuffer(timestamp: Int, sessionId: Int, name: String, address: String): ByteArray {
        // Command 4; the name starts at offset 20 and the address starts right after its NUL. A
        // 2-character name and a 7-character address give size 31, with name length 3 at offset 20
        // and address length 8 at offset 23.
        val byteArray: ByteArrayOutputStream = ByteArrayOutputStream(22 + name.length + address.length)
        EuemVdCommandHeader.serialize(byteArray, name.length + 21 + address.length + 1, 4)
        LittleEndianUtils.writeUInt32(byteArray, sessionId)
        LittleEndianUtils.writeUInt32(byteArray, timestamp)
        LittleEndianUtils.writeUInt16(byteArray, name.length + 1)
        LittleEndianUtils.writeUInt16(byteArray, 20)
        LittleEndianUtils.writeUInt16(byteArray, address.length + 1)
        LittleEndianUtils.writeUInt16(byteArray, 21 + name.length)
        byteArray.write(name.toByteArray(Charsets.UTF_8))
        byteArray.write(0x00)
        byteArray.write(address.toByteArray(Charsets.UTF_8))
        byteArray.write(0x00)
        return byteArray.toByteArray()
    }

    fun createMetricsExtendPacketAndSend(vStream: VirtualStream, jsonStringSegment: String, metrictype: EUEMVD_METRIC_TYPES, segsCount : Boolean ) {
        // Command 11: offset 10 to the text, its length with NUL, the metric type's ordinal, then
        // the text.
        val bytes2ExtendMetricsSend: ByteArrayOutputStream = ByteArrayOutputStream(11 + jsonStringSegment.length)
        EuemVdCommandHeader.serialize(bytes2ExtendMetricsSend, 10 + jsonStringSegment.length + 1, 11)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, 10)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, jsonStringSegment.length + 1)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, metrictype.ordinal)
        bytes2ExtendMetricsSend.write(jsonStringSegment.toByteArray(Charsets.UTF_8))
        bytes2ExtendMetricsSend.write(0x00);
        if (segsCount)
            bytes2ExtendMetricsSend.write(byteArrayOf())
        // Before the channel bind completes, the packet is built but not sent.
        if (EuemVcConstants.bindComplete == true) {
            vStream.writeBytes(bytes2ExtendMetricsSend.toByteArray(), 0, bytes2ExtendMetricsSend.size())
        }
    }
    fun sendEUEMMetricsPacket(vstream: VirtualStream, jsonString: String , metrictype: EUEMVD_METRIC_TYPES) {
        // A 700-character string goes out as a 299-character start packet declaring 701 in total,
        // then extend packets of 299 and 102 characters.
        val maxChunckSize = 299
        val jsonStrBlocks = jsonString.chunked(maxChunckSize)
        var bStartPacketSent = false
        // The first chunk goes out in a start packet, the remaining chunks in extend packets
        jsonStrBlocks.forEach { s ->
            if (!bStartPacketSent) {
                createMetricsStartPacketAndSend(vstream, s, jsonString.length+1 , metrictype)

                bStartPacketSent = true
            } else {
                val bLastPacket = if (jsonStrBlocks.size == 1) true else false
                createMetricsExtendPacketAndSend(vstream, s, metrictype, bLastPacket)
            }

        }
    }

    fun createMetricsStartPacketAndSend(vStream: VirtualStream, jsonStringSegment: String, jsonDataTotalByteCount: Int , metrictype: EUEMVD_METRIC_TYPES) {
        // Command 10: a 32-bit total JSON length comes before the other fields, so the text starts
        // at offset 14.
        val bytes2ExtendMetricsSend: ByteArrayOutputStream = ByteArrayOutputStream(15 + jsonStringSegment.length)
        EuemVdCommandHeader.serialize(bytes2ExtendMetricsSend, 14 + jsonStringSegment.length + 1, 10)
        LittleEndianUtils.writeUInt32(bytes2ExtendMetricsSend, jsonDataTotalByteCount)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, 14)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, jsonStringSegment.length + 1)
        LittleEndianUtils.writeUInt16(bytes2ExtendMetricsSend, metrictype.ordinal)
        bytes2ExtendMetricsSend.write(jsonStringSegment.toByteArray(Charsets.UTF_8))
        bytes2ExtendMetricsSend.write(0x00)

        if (EuemVcConstants.bindComplete == true)
            vStream.writeBytes(bytes2ExtendMetricsSend.toByteArray(), 0, bytes2ExtendMetricsSend.size())
    }

    fun createReconnectCountPacket(autoReconnectCount: Int, reconncetType: Int): ByteArray {
        val bytesToWriteToPipe: ByteArrayOutputStream = ByteArrayOutputStream(6)
        // Six bytes in total with command 8; the count and the type each keep only their low 8
        // bits.
        EuemVdCommandHeader.serialize(bytesToWriteToPipe, 6, 8)
        bytesToWriteToPipe.write(autoReconnectCount)
        bytesToWriteToPipe.write(reconncetType)
        return bytesToWriteToPipe.toByteArray()
    }

    fun createRoundTripResult(icaResult: FrameMetricsIcaResult): ByteArray {
        var durationCount: Int = 0
        val durations: Array<duration> = icaResult.durationarray
        // Command 7; durations start at offset 13. Each is written as its array position in one
        // byte, then its length as 32 bits; the round-trip duration is cut to Int and the sequence
        // id to one byte.
        val byte2write: ByteArrayOutputStream = ByteArrayOutputStream(13 + (durations.size) * 5)
        EuemVdCommandHeader.serialize(byte2write, 13 + (durations.size) * 5, 7)
        LittleEndianUtils.writeUInt32(byte2write, icaResult.roundTripDuration.toInt())
        byte2write.write(icaResult.sequenceId)
        byte2write.write(durations.size)
        LittleEndianUtils.writeUInt16(byte2write, 13)
        byte2write.write(0x5)
        var duration: duration
        durationCount = 0
        while (durationCount < durations.size) {
            duration = durations.get(durationCount)
            byte2write.write(durationCount)
            LittleEndianUtils.writeUInt32(byte2write, duration.durationLength.toInt())
            durationCount++
        }
        return byte2write.toByteArray()
    }

    fun createRoundTripStartPacket(nextRoundTripSequence: Int): ByteArray {
        // Five raw bytes with no command header: 5, 0, 5, 0, then the low byte of the sequence
        // number.
        val byte2write: ByteArrayOutputStream = ByteArrayOutputStream()
        val startTimeMsec: Long = Date().time
        byte2write.write(0x5)
        byte2write.write(0)
        byte2write.write(5)
        byte2write.write(0)
        byte2write.write(nextRoundTripSequence)
        return byte2write.toByteArray()
    }
}
