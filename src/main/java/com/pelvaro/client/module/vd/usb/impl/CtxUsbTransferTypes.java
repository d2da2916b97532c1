package com.pelvaro.client.module.vd.usb.impl;

/**
 * The kinds of USB transfer that the redirection queues as URBs of their own; control transfers
 * take another path.
 */
public enum CtxUsbTransferTypes {
    INTERRUPT,
    BULK
}
