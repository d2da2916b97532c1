/*
 * Holds one transfer item's buffer, address, id and atomic success flag in volatile fields, so
 * other threads see each write.
 */
package com.pelvaro.client.module.vd.usb.impl.transfers.urb

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class CtxUrbItem {
    @Volatile @JvmField var itemData: ByteBuffer? = null
    @Volatile @JvmField var urbPointerAddress: Long = 0L
    @Volatile @JvmField var urbItemId = 0
    @Volatile @JvmField var transferSuccess = AtomicBoolean(false)
}
