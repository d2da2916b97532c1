/*
 * Builds a monitor layout record from a screen count, a primary screen id and per-monitor
 * rectangles, in two forms: a table of parallel size and value arrays, and a little-endian byte
 * array. The init block fixes cbHdrSize once from PrimitiveSizes. Both output methods then emit
 * the same fields in the same order: header size, monitor count, primary and preferred launch
 * index, flags, then each monitor's rect and work area. Neither method changes state, so they can
 * be called in any order and repeated.
 */
package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect
import com.pelvaro.hdx.client.util.LittleEndianUtils
import java.io.ByteArrayOutputStream

class MonitorLayoutInfo(
    ctxDisplayScreensSize: Byte,
    primaryScreenDisplayId: Byte,
    monitorInfos: Array<MonitorInfo?>
) {

    /**
     * Starts at zero and is only added to in init, ending as the sum of the sizes PrimitiveSizes
     * reports for the five header fields, so its value follows whatever widths sizeof returns.
     */
    private var cbHdrSize: Int = 0
    /**
     * Never assigned in this class, so it stays zero in both outputs.
     */
    private var mmflags: Byte = 0
    private val numMonitors: Byte = ctxDisplayScreensSize
    private val iPrimaryMonitor: Byte = primaryScreenDisplayId
    /**
     * Takes the same value as iPrimaryMonitor; the constructor offers no separate preferred launch
     * monitor.
     */
    private val iPreferredLaunchMonitor: Byte = primaryScreenDisplayId
    private val monitorInfoArr: Array<MonitorInfo?> = monitorInfos

    init {
        // The size of cbHdrSize itself is counted first, so the header size includes its own
        // field.
        cbHdrSize += PrimitiveSizes.sizeof(cbHdrSize)
        cbHdrSize += PrimitiveSizes.sizeof(ctxDisplayScreensSize) // numMonitors
        cbHdrSize += PrimitiveSizes.sizeof(primaryScreenDisplayId) // iPrimaryMonitor
        cbHdrSize += PrimitiveSizes.sizeof(primaryScreenDisplayId) // iPreferredLaunchMonitor
        cbHdrSize += PrimitiveSizes.sizeof(mmflags)
    }

    /**
     * Copies the boxed list into a primitive array in iteration order; an empty list gives an
     * empty array.
     */
    private fun toIntArray(list: ArrayList<Int>): IntArray {
        val ret = IntArray(list.size)
        var i = 0
        for (e in list) ret[i++] = e
        return ret
    }

    /**
     * Returns two arrays under the keys "sizeArr" and "valueArr" whose entries correspond by
     * index, so sizeArr[i] is the width in bytes for valueArr[i]. With two monitors this yields 5
     * header entries plus 8 per monitor, 21 in each array.
     */
    fun formCapStructure(): HashMap<String, IntArray>{
        val table = HashMap<String, IntArray>()
        val sizeArr = ArrayList<Int>()
        val valArr = ArrayList<Int>()
        val primitiveSizes = PrimitiveSizes

        sizeArr.add(primitiveSizes.sizeof(cbHdrSize))
        valArr.add(cbHdrSize)

        sizeArr.add(primitiveSizes.sizeof(this.numMonitors))
        valArr.add(this.numMonitors.toInt())

        sizeArr.add(primitiveSizes.sizeof(this.iPrimaryMonitor))
        valArr.add(this.iPrimaryMonitor.toInt())

        sizeArr.add(primitiveSizes.sizeof(this.iPreferredLaunchMonitor))
        valArr.add(this.iPreferredLaunchMonitor.toInt())

        sizeArr.add(primitiveSizes.sizeof(this.mmflags))
        valArr.add(this.mmflags.toInt())

        // Every element must be non-null; a null entry throws at the !! below.
        for (monitorInfo in this.monitorInfoArr) {
            // rectangle coordinates are sent as 16-bit values
            sizeArr.add(2)
            sizeArr.add(2)
            sizeArr.add(2)
            sizeArr.add(2)
            valArr.add(monitorInfo!!.rect.left)
            valArr.add(monitorInfo.rect.top)
            valArr.add(monitorInfo.rect.right)
            valArr.add(monitorInfo.rect.bottom)


            sizeArr.add(2)
            sizeArr.add(2)
            sizeArr.add(2)
            sizeArr.add(2)
            valArr.add(monitorInfo.workArea.left)
            valArr.add(monitorInfo.workArea.top)
            valArr.add(monitorInfo.workArea.right)
            valArr.add(monitorInfo.workArea.bottom)
        }

        table.put("sizeArr" , toIntArray(sizeArr))
        table.put("valueArr" , toIntArray(valArr))

        return table
    }

    /**
     * Writes cbHdrSize as a 32-bit little-endian int, then four single bytes, then sixteen bytes
     * per monitor, so two monitors give 8 + 32 = 40 bytes.
     */
    fun getMonitorLayOutInfo(): ByteArray {
        val baos = ByteArrayOutputStream()
        LittleEndianUtils.writeInt32(baos, this.cbHdrSize)
        // ByteArrayOutputStream.write keeps only the low eight bits, so the sign extension from
        // toInt does not change the byte written.
        baos.write(this.numMonitors.toInt())
        baos.write(this.iPrimaryMonitor.toInt())
        baos.write(this.iPreferredLaunchMonitor.toInt())
        baos.write(this.mmflags.toInt())
        // Rect comes before workArea, each as left, top, right, bottom, matching the order in
        // formCapStructure.
        for (monitorInfo in this.monitorInfoArr) {
            val rect: TwiRect = monitorInfo!!.rect
            LittleEndianUtils.writeInt16(baos, rect.left);
            LittleEndianUtils.writeInt16(baos, rect.top);
            LittleEndianUtils.writeInt16(baos, rect.right);
            LittleEndianUtils.writeInt16(baos, rect.bottom);

            val workArea: TwiRect = monitorInfo.workArea
            LittleEndianUtils.writeInt16(baos, workArea.left);
            LittleEndianUtils.writeInt16(baos, workArea.top);
            LittleEndianUtils.writeInt16(baos, workArea.right);
            LittleEndianUtils.writeInt16(baos, workArea.bottom);
        }
        return baos.toByteArray()
    }
}
