/*
 * Runs the USB monitoring Android service, delegating its lifecycle to a CtxUsbServiceMonitor. The
 * platform calls onCreate before onBind, so the monitor is set up before its Binder interface is
 * handed to clients. Destroying the service tears the monitor down and then ends the whole
 * process.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvaro.util.LogFacade;

public class CtxUsbMonitorService extends Service {

    public CtxUsbServiceMonitor getServiceMonitor() {
        return serviceMonitor;
    }

    /**
     * Volatile so a monitor swapped in by setServiceMonitor is seen by the thread that later binds
     * or destroys.
     */
    private volatile CtxUsbServiceMonitor serviceMonitor = new CtxUsbServiceMonitor();
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMonitor.getUsbMonitorServiceInterface();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler bound to the main looper.
        handler = new Handler(Looper.getMainLooper());
        serviceMonitor.setupUsbServiceMonitor(this);
    }

    @Override
    public void onDestroy() {
        LogFacade.logInfo("CtxUsb", "Destroying Monitoring Service.....");
        serviceMonitor.destroyUsbServiceMonitor();
        super.onDestroy();
        //Process is killed after onDestroy is finished.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void setServiceMonitor(CtxUsbServiceMonitor serviceMonitor) {
        this.serviceMonitor = serviceMonitor;
    }
}
