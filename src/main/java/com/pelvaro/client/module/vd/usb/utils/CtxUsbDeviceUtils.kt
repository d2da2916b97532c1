/*
 * Helpers for USB redirection. One streams a write packet to the server in chunks. Others turn
 * attached devices into analytics records or a log string. The audio check backs
 * removeAudioDevices, which filters audio-class devices out of the redirect list in place; no
 * helper keeps state.
 */
package com.pelvaro.client.module.vd.usb.utils

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

import com.pelvaro.client.module.vd.usb.CtxUsbContext
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics
import com.pelvaro.client.module.vd.usb.command.USBWritePacket
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.util.LogFacade

object CtxUsbDeviceUtils {
    const val TAG = "CtxUsbDeviceUtils"

    // Writes the packet to the stream in chunks of at most 4096 bytes.
    @JvmStatic
    fun sendUsbPacketToServer(vStream: VirtualStream, packet: USBWritePacket) {
        // The !! throws NullPointerException when divideArray returns null; chunks are written in
        // list order, each from offset 0 to its full size.
        CtxUsbContext.divideArray(packet.wiredata, 4096)!!.forEach { chunk ->
            vStream.writeBytes(chunk, 0, chunk.size)
        }
    }

    fun buildAnalyticsDetails(attachedDevices: List<CtxUsbDevice>): List<CtxDeviceDetailForAnalytics> =
    attachedDevices.map { device ->
        CtxDeviceDetailForAnalytics(
            device.usbDeviceName,
            device.deviceId
        )
    }

    fun getDeviceDetails(grantedUsbDevice: UsbDevice): String {
        val deviceName = grantedUsbDevice.deviceName
        // UsbDevice can report null manufacturer and product strings, so each falls back to
        // "Unknown"; the device name is used as is.
        val manufacturerName = grantedUsbDevice.manufacturerName ?: "Unknown"
        val productName = grantedUsbDevice.productName ?: "Unknown"
        return String.format("Device name: %s, Manufacturer name: %s, Product name: %s", deviceName, manufacturerName, productName)
    }

    fun isAudioDevice(usbDevice: UsbDevice?): Boolean {
        if (usbDevice != null) {
            // Only interface classes are checked, and the first audio-class interface returns
            // true. A composite device, such as one with an HID and an audio interface, counts as
            // audio. A null device or one with no interfaces gives false.
            for (iface in 0..<usbDevice.interfaceCount) {
                val usbInterface: UsbInterface = usbDevice.getInterface(iface)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                    return true
                }
            }
        }
        return false
    }

    fun removeAudioDevices(attachedDevices: MutableList<CtxUsbDevice>) {
        // Removal goes through the iterator so the list can shrink while it is walked; removing
        // from the list directly inside a for-each would throw ConcurrentModificationException.
        val iterator = attachedDevices.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            // When this lookup yields null, isAudioDevice returns false and the device stays in
            // the list.
            val usbDevice = CtxUsbContext.getDeviceList()[device.devicePortDetail] as UsbDevice?
            if (isAudioDevice(usbDevice)) {
                LogFacade.logger.logVerbose(TAG, "Device ${device.usbDeviceName} is not redirected as Audio device redirection is not supported yet.")
                iterator.remove()
            }
        }
    }
}
