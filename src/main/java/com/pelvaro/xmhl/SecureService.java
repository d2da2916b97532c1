/*
 * Bound service that receives requests from SecureRPC over a Messenger and answers each one with
 * an int. onBind gives each binding a handler, which reads the request code and starts a worker
 * thread for the request. That thread calls a static method of SecureServiceUtil, found by
 * reflection. The Integer it returns, or -1 on any exception, goes back to the request's replyTo
 * with the matching result code in what and the value in arg1. Most other lifecycle callbacks do
 * nothing.
 */
package com.pelvaro.xmhl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.lang.reflect.Method;

public class SecureService extends Service
{
    static class SecureServiceHandler extends Handler
    {
        private static final String TAG = "SecureServiceHandler";
        /**
         * These must match SecureRPC: requests arrive in what, and each result code equals its
         * request code.
         */
        private static final int CallInstallApp = 0;
        private static final int ResultOfInstallApp = 0;
        private static final int CallSignInToSecureHub = 1;
        private static final int ResultOfSignInToSecureHub = 1;

        /**
         * Static, so each new handler created by onBind replaces the context that every handler
         * uses.
         */
        private static Context ctx;

        SecureServiceHandler(Context c) { ctx = c; }

        private void reply(Messenger msgr, int msgs, int result)
        {
            // With no replyTo the caller gets no answer, and its wait runs out after four seconds.
            if(msgr != null)
            {
                try {
                    // The result goes in arg1, where RPCHandler reads it; arg2 is unused.
                    msgr.send(Message.obtain(new Handler(ctx.getMainLooper()), msgs, result, 0));
                } catch(Exception ex) {
                    Log.e(TAG, "Exception caught in reply", ex);
                }
            } else Log.w(TAG, "Messenger is null.");
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case CallInstallApp:
                    Bundle b = msg.getData();
                    // Without a Bundle no worker starts and no reply is sent.
                    if(b != null) {
                        String appId = b.getString("appId");
                        String appName = b.getString("appName");
                        installApp(ctx, appId, appName, msg);
                    }
                    break;
                case CallSignInToSecureHub:
                    signInToSecureHub(ctx, msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private void installApp(Context ctx, String appId, String appName, Message msg)
            {
                // The work runs off the handler's thread so a slow install does not hold up later
                // messages. init copies replyTo now because the Message can be recycled once
                // handleMessage returns.
                Runnable task = new Runnable()
                {
                    private Context ctx;
                    private String appId, appName;
                    private Messenger msgr;
                    public void run()
                    {
                        int result = -1;
                        try {
                            Class<?> c = Class.forName("com.pelvaro.work.xmhl.SecureServiceUtil");
                            Method m = c.getMethod("installApp", Context.class, String.class, String.class);
                            // The method is static, so invoke takes null as its target. If it does
                            // not return an Integer, the cast fails and result stays -1.
                            Object o = m.invoke(null, ctx, appId, appName);
                            result = ((Integer)o).intValue();
                        } catch(Exception ex) {
                            Log.e(TAG, "installApp failed, e: " + ex.getMessage(), ex);
                        }
                        // Sent on every path, with -1 when the lookup, the invocation or the cast
                        // failed.
                        reply(msgr, ResultOfInstallApp, result);
                    }
                    public Runnable init(Context c, String a1, String a2, Message m)
                    {
                        ctx = c;
                        appId = a1;
                        appName = a2;
                        msgr = m.replyTo;
                        return this;
                    }
                }.init(ctx, appId, appName, msg);
                new Thread(task).start();
            }

        private void signInToSecureHub(Context ctx, Message msg)
        {
            Runnable task = new Runnable()
            {
                private Context ctx;
                private Messenger msgr;
                public void run()
                {
                    int result = -1;
                    try {
                        Class<?> c = Class.forName("com.pelvaro.work.xmhl.SecureServiceUtil");
                        Method m = c.getMethod("signInToSecureHub", Context.class);
                        Object o = m.invoke(null, ctx);
                        result = ((Integer)o).intValue();
                    } catch(Exception ex) {
                        Log.d(TAG, "signInToSecureHub failed, e: " + ex.getMessage(), ex);
                    }
                    // As with install, a failure still sends a reply, carrying -1.
                    reply(msgr, ResultOfSignInToSecureHub, result);
                }
                public Runnable init(Context c, Message m)
                {
                    ctx = c;
                    msgr = m.replyTo;
                    return this;
                }
            }.init(ctx, msg);
            new Thread(task).start();
        }
    }

    private static final String SECURE_SERVICE_UTIL_CLASS = "com.pelvaro.work.xmhl.SecureServiceUtil";

    @Override
    public void onRebind(Intent intent) { return; }

    // Returning false: onRebind is not called for later binds.
    @Override
    public boolean onUnbind(Intent intent) { return false; }

    @Override
    public void onTaskRemoved(Intent rootIntent) { return; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { return; }

    @Override
    public void onLowMemory() { return; }

    @Override
    public void onTrimMemory(int level) { return; }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Handler() binds to the current thread's looper, and onBind runs on the main thread, so
        // incoming requests are dispatched there.
        Messenger messenger = new Messenger(new SecureServiceHandler(this));
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY; // essentially, don't restart
    }

    @Override
    public void onCreate() { return; }

    @Override
    public void onDestroy() { return; }
}
