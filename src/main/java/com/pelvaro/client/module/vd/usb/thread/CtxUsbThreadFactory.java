package com.pelvaro.client.module.vd.usb.thread;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the USB worker threads and reports an exception that ends one of them.
 */
public class CtxUsbThreadFactory implements ThreadFactory {
    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "CtxUsb-" + COUNT.incrementAndGet());
        thread.setUncaughtExceptionHandler((t, e) -> CtxUsbContext.logCrashlyticsExceptionWithUsageStatsCheck(e));
        return thread;
    }
}
