package com.pelvaro.client.module.vd.usb.impl.transfers.urb

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fields are volatile so that writes on one thread are seen by readers on others; transferSuccess
 * is an AtomicBoolean, so its flag can also be updated atomically.
 */
class CtxUrbItem {
    @Volatile var itemData: ByteBuffer? = null
    @Volatile var urbPointerAddress: Long = 0L
    @Volatile var urbItemId = 0
    @Volatile var transferSuccess = AtomicBoolean(false)
}
