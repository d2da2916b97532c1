/*
 * Builds and reads the QoS capability block exchanged with the host. The parsing constructor walks
 * the host's header and element list and copies an unreliable-transport element into the
 * companion's shared reliableQosInf. getBytes later reads that same object to decide whether the
 * client's block carries one element or none. Because the state lives in the companion, every
 * instance sees the last parsed values, so the host block must be parsed before getBytes for the
 * element to be included.
 */
package com.pelvaro.hdx.client.capability

import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.util.LogFacade

class QosCapability : Capability {

    private val TAG = "QOS_CAPABILITY"

    val clientVersion = 0x0001

    init {
        // Identifier written at offset 2 of the serialized block and returned by getID.
        gID = 0x002d
    }

    constructor() : super()

    /**
     * Takes nothing from src; the values it would carry already sit in the shared companion
     * object.
     */
    constructor(src: QosCapability) : super()

    // After size and capability id: Version, NumOfQosInfoElements, QosInfoSize, QosInfo Elements
    constructor(packet: ByteArray, index: Int) : super() {
        // Parsing only starts when the whole 10-byte header fits; a shorter or out-of-range slice
        // leaves the shared QoS info unchanged.
        if (index >= 0 && index + SIZE_CAPABILITY_QOS <= packet.size) {
            parseQosInfo(packet, index)
        }
    }

    private fun parseQosInfo(packet: ByteArray, index: Int) {
        // The first 4 bytes hold the block size and capability id, which are not read here.
        var currentOffset = index + 4

        val hostVersion: Int = readUInt2(packet, currentOffset)
        currentOffset += 2

        LogFacade.logVerbose(TAG, "Edt Lossy : QosCapability: hostVersion = $hostVersion")

        val numOfQosInfoElements: Int = readUInt2(packet, currentOffset)
        currentOffset += 2

        LogFacade.logVerbose(TAG, "Edt Lossy : QosCapability: numOfQosInfoElements = $numOfQosInfoElements")

        val qosInfoSize: Int = readUInt2(packet, currentOffset)
        currentOffset += 2
        LogFacade.logVerbose(TAG, "Edt Lossy : QosCapability: qosInfoSize = $qosInfoSize")

        var counter = 0
        // Stops after the announced element count or when fewer than 2 bytes remain, so a count
        // larger than the data never reads past the array.
        while (counter < numOfQosInfoElements && currentOffset + 2 <= packet.size) {

            val reliability: Int = readUInt2(packet, currentOffset)
            currentOffset += 2

            LogFacade.logVerbose(TAG, "Edt Lossy: in loop - reliability = $reliability")

            // Compares against the ordinal; for IcaTransportUnreliable the ordinal and the code
            // are both 1. A match consumes 8 bytes in total (reliability, version and four
            // single-byte params); any other value advances 12 bytes.
            if (reliability == QosType.IcaTransportUnreliable.ordinal)
            {
                LogFacade.logVerbose(TAG, "Edt Lossy: QosCapability: IcaTransportUnreliable capability received from host")

                // The version and four param bytes need 6 bytes; if they are not all present,
                // parsing ends and this element is not stored.
                if (currentOffset + 6 > packet.size) {
                    break
                }

                reliableQosInf.reliability = QosType.IcaTransportUnreliable.ordinal

                reliableQosInf.version = readUInt2(packet, currentOffset)
                currentOffset += 2

                var i = 0
                while (i < 4){
                    reliableQosInf.params[i] = packet[currentOffset].toInt() and 0xff
                    currentOffset++
                    ++i
                }
            } else {
                //Skip the rest of this struct
                currentOffset += 10
                LogFacade.logVerbose(TAG, "Edt Lossy: in loop - else condition : reliability = $reliability")
            }

            ++counter
        }

        LogFacade.logVerbose(TAG , "Edt Lossy: host version = " + hostVersion + ", mNumberOfQosInfoElements = " + numOfQosInfoElements + ", qosInfoSize = " + qosInfoSize)
        LogFacade.logVerbose(TAG , "Edt Lossy qosInfoList  qosInfo = " + reliableQosInf.reliability + ", " + reliableQosInf.version + ", " + reliableQosInf.params[0] + ", " + reliableQosInf.params[1] + ", " + reliableQosInf.params[2] + ", " + reliableQosInf.params[3])

    }

    enum class QosType(val code: Int) {
        IcaTransportReliable(0X0000),
        IcaTransportUnreliable(0X0001);

    companion object{
            /**
             * Looks up by code rather than ordinal and returns null for any unknown value.
             */
            fun fromInt(value: Int) = QosType.values().firstOrNull{it.code == value}
        }
    }

    class QosInfo {
        var reliability: Int = 0
        var version: Int = 0
        var params: IntArray = IntArray(4)
    }

    override fun negotiate(agentCap: Capability?): Capability? {
        if (agentCap is QosCapability) {
            return QosCapability(agentCap)
        }
        return null
    }

    override fun equals(c: Capability?): Boolean {
        TODO("Not yet implemented")
    }

    override fun getBytes(): ByteArray? {
            LogFacade.logInfo(TAG, "QosCapability: getBytes invoked")
            val info = reliableQosInf

            LogFacade.logVerbose(TAG, "QosCapability: getBytes reliableQosInf.reliability: " + info.reliability)
            LogFacade.logVerbose(TAG, "QosCapability: getBytes reliableQosInf.version: " + info.version)
            LogFacade.logVerbose(
                TAG, "QosCapability: getBytes QosReliability.IcaTransportUnreliable.ordinal: " + QosType.IcaTransportUnreliable.ordinal
            )
            var numOfCapabilityinQos = 0

            // An unreliable element yields a 22-byte block with element count 1 and also sets
            // isUnReliableSupported; otherwise only the 10-byte header with count 0 is produced,
            // though offset 8 still announces the 12-byte element size.
            val size = if (info.reliability == QosType.IcaTransportUnreliable.ordinal) {
                isUnReliableSupported = true
                numOfCapabilityinQos = 1
                SIZE_TOTAL_QOS
            }
            else {
                SIZE_CAPABILITY_QOS
            }

            val buffer = ByteArray(size)

            LittleEndianUtils.writeInt16At(buffer, 0, size)
            LittleEndianUtils.writeInt16At(buffer, 2, gID)
            LittleEndianUtils.writeInt16At(buffer, 4, clientVersion)
            LittleEndianUtils.writeInt16At(buffer, 6, numOfCapabilityinQos)
            LittleEndianUtils.writeInt16At(buffer, 8, SIZE_CAPABILITY_QOS_INFO_V1)

            if (numOfCapabilityinQos > 0) {
                LittleEndianUtils.writeInt16At(buffer, 10, QosType.IcaTransportUnreliable.ordinal)
                LittleEndianUtils.writeInt16At(buffer, 12, info.version)

                // Params are written as single bytes at offsets 14 to 17; offsets 18 to 21 stay
                // zero from the array's initialization.
                for (i in 0..3) {
                    buffer[14 + i] = info.params[i].toByte()
                }

            }
            return buffer
        }

    override fun getID(): Int {
        return gID
    }

    /**
     * Reports 22, the length getBytes yields when an unreliable element is held.
     */
    override fun size(): Int {
        return SIZE_TOTAL_QOS
    }

    companion object {
        /**
         * Set to true by getBytes; nothing in this class sets it back to false.
         */
        var isUnReliableSupported = false
        private const val SIZE_CAPABILITY_QOS = 2 + 2 + 2 + 2 + 2 //size, capabilityid, capabilityversion, element count, element size
        /**
         * 12 bytes per element: 4 + (2 shl 2) = 4 + 8.
         */
        private const val SIZE_CAPABILITY_QOS_INFO_V1 = 4 + (2 shl 2)
        const val SIZE_TOTAL_QOS = SIZE_CAPABILITY_QOS + SIZE_CAPABILITY_QOS_INFO_V1
        val reliableQosInf = QosInfo()
    }
}
