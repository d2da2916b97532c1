package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The URB work of each redirected device, keyed by device id, shared by the channel and the
 * transfer code.
 */
public final class CtxUrbRequestRepo extends ConcurrentHashMap<Integer, CtxUsbUrbRepoItem> {
    private static final CtxUrbRequestRepo INSTANCE = new CtxUrbRequestRepo();

    private CtxUrbRequestRepo() {
    }

    public static CtxUrbRequestRepo getUrbRequestRepo() {
        return INSTANCE;
    }
}
