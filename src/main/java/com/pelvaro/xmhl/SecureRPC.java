/*
 * Calls a SecureService in another package over Messenger IPC and blocks the caller until an int
 * reply arrives. The static methods share one RPCConnection, which starts and binds the service
 * and waits for its binder. Each call then builds an RPC, which sends a request Message whose
 * replyTo points at an RPCHandler running on a new handler thread. The caller waits on that
 * handler's monitor until handleMessage stores the reply's arg1 and notifies, or until four
 * seconds pass. A result of -1 means not connected, a failed call or no reply, and the request and
 * reply codes must match those in SecureService.
 */
package com.pelvaro.xmhl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class SecureRPC
{
    private static final String TAG = "XMHL:SecureRPC";
    /**
     * Shared by every static call; close replaces it, so the next call starts and binds the
     * service again.
     */
    private static RPCConnection conn = new RPCConnection();

    /**
     * This method starts and binds to the SecureService of the given package,
     * then sends it an install message. It blocks until the reply to the
     * sent message has been received or the wait times out.
     */
    synchronized protected static int installApp(Context ctx, String packageName, String appId, String appName)
    {
        // Record the install time of this package
        updateInstallTimeStamp(appName);

        // If the connection is not open yet, this returns -1 without sending anything, though the
        // timestamp above has already been recorded.
        return conn.open(ctx, packageName) ? conn.installApp(appId, appName) : -1;
    }

    // Add the app name installed to a map of installation timestamps.
    private static void updateInstallTimeStamp(String appName) {
        // Keyed by appName, so a later install under the same name overwrites the earlier time.
        Info.getInstance().getPackageInstallTimestampMap().put(appName, System.currentTimeMillis());
    }

    /**
     * Follows the same path as installApp but with no payload and no timestamp; all three static
     * methods lock SecureRPC, so only one RPC runs at a time.
     */
    synchronized protected static int signInToSecureHub(Context ctx, String packageName)
    {
        return conn.open(ctx, packageName) ? conn.signInToSecureHub() : -1;
    }

    synchronized public static void close(Context ctx)
    {
        // The static connecting flag is shared by all RPCConnection instances, so swapping in a
        // fresh connection below does not reset it.
        conn.close(ctx);
        conn = new RPCConnection();
    }

    /**
     * RPC Handler class. This class simply wakes up the
     * blocked calling thread after the handler thread has
     * received a reply to the sent message.
     *
     * The RPC result is always a direct int.
     */
    private static class RPCHandler extends Handler
    {
        /**
         * Reply codes; they must equal the ResultOf values that SecureService puts in what.
         */
        private static final int ResultOfInstallApp = 0;
        private static final int ResultOfSignInToSecureHub = 1;
        /**
         * Stays -1 unless a matching reply arrives before the wait ends.
         */
        private int result = -1;

        public RPCHandler(Looper l)
        {
            super(l);
        }

        public synchronized int transact(Messenger msgr, Message msg)
        {
            try
            {
                // transact holds this monitor from send through wait, and handleMessage is also
                // synchronized, so handleMessage cannot store the result and notify until wait
                // releases the monitor; a reply that comes back quickly is therefore not lost. The
                // wait ends on notify or after 4000 ms.
                msgr.send(msg);
                this.wait(4000);
            }
            catch(Exception ex)
            {
                Log.d(TAG, "Exception caught!", ex);
            }
            Log.w(TAG, "RPCHandler timed out");
            // After a timeout or a send exception this is still the initial -1.
            return result;
        }

        @Override
        public synchronized void handleMessage(Message msg)
        {
            // Runs on the RPC handler thread; the reply carries its int result in arg1.
            switch(msg.what)
            {
                case ResultOfInstallApp:
                    result = msg.arg1;
                    Log.d(TAG, "RPC install app result: " + result);
                    this.notify();
                    break;

                case ResultOfSignInToSecureHub:
                    result = msg.arg1;
                    Log.d(TAG, "RPC sign-in to secure hub result: " + result);
                    this.notify();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * RPC wrapper class.
     * Encapsulates a background handler thread and APIs.
     */
    private static class RPC
    {
        /**
         * Request codes that SecureService's handler reads from what.
         */
        private static final int CallInstallApp = 0;
        private static final int CallSignInToSecureHub = 1;
        Messenger msgr;
        HandlerThread thrd;
        RPCHandler hdlr;

        public RPC(Messenger m)
        {
            msgr = m;
            // Replies are handled on this thread rather than on the caller's, so the caller can
            // block in transact while the reply is delivered.
            thrd = new HandlerThread("RPC");
            thrd.start();
            hdlr = new RPCHandler(thrd.getLooper());
        }

        public int installApp(String appId, String appName)
        {
            Message msg = Message.obtain(null, CallInstallApp, 0, 0);
            Bundle b = new Bundle();
            b.putString("appId", appId);
            b.putString("appName", appName);
            msg.setData(b);
            // The service answers through replyTo, which routes the reply into hdlr.handleMessage.
            msg.replyTo = new Messenger(hdlr);
            return hdlr.transact(msgr, msg);
        }

        public int signInToSecureHub()
        {
            Message msg = Message.obtain(null, CallSignInToSecureHub, 0, 0);
            Bundle b = new Bundle();
            // An empty Bundle; the service reads nothing from it for sign-in.
            msg.setData(b);
            msg.replyTo = new Messenger(hdlr);
            return hdlr.transact(msgr, msg);
        }
    };

    /**
     * RPC connection class. Encapsulates beginning and ending connection ... and APIs
     * to communicate using a Messenger.
     */
    private static class RPCConnection implements ServiceConnection
    {
        private static final String CLASS = "com.pelvaro.xmhl.SecureService";
        /**
         * Static, so every RPCConnection shares it; it is set when the binder did not arrive in
         * time and cleared by onServiceConnected.
         */
        private static boolean connecting = false;
        private Context ctx = null;
        private Messenger msgr = null;

        public synchronized boolean open(Context c, String packageName)
        {
            // While an earlier bind is still pending, every open fails at once instead of binding
            // again.
            if(connecting) {
                Log.w(TAG, "Service connection still in progress (multiple attempts)");
                return false;
            }
            ctx = c;
            // When a binder is already held, nothing is started or bound and open just returns
            // true.
            if(msgr == null)
            {
                // The service is started before it is bound; startService returns null when the
                // component cannot be found.
                if(ctx.startService(makeIntent(packageName)) == null) {
                    Log.e(TAG, "Service failed to start service");
                    return false;
                }
                else if(!ctx.bindService(makeIntent(packageName), this, android.content.Context.BIND_AUTO_CREATE))
                {
                    Log.e(TAG, "Service failed to bind");
                    return false;
                }
                else if(!isMainThread())
                {
                    // onServiceConnected is delivered on the main thread, so waiting for it there
                    // would block the very callback that ends the wait. Off the main thread, wait
                    // releases the monitor so onServiceConnected can set msgr and notify within
                    // 4000 ms.
                    Log.d(TAG, "Waiting for connection (4 seconds max)");
                    try { this.wait(4000); } catch(Exception ex) { Log.e(TAG, "Wait failed", ex); }
                }
                else
                {
                    Log.w(TAG, "Can't wait for connection from main thread");
                }
                // For example, a call from the main thread never waits, so its first open always
                // ends here: connecting is set and the caller returns -1.
                if(msgr == null) {
                    Log.w(TAG, "Service connection still in progress (1st attempt)");
                    connecting = true;
                    return false;
                }
            }
            Log.i(TAG, "RPCConnection is open");
            return true;
        }

        public synchronized void close(Context ctx) { ctx.unbindService(this); }

        public synchronized void onServiceConnected(ComponentName className, IBinder service)
        {
            // Wraps the service binder; the notify below wakes an open that is waiting.
            msgr = new Messenger(service);
            connecting = false;
            this.notify();
        }

        public synchronized void onServiceDisconnected(ComponentName arg)
        {
            Log.d(TAG, "Disconnected from service");
            // A later open then starts and binds the service again.
            msgr = null;
        }

        private synchronized int installApp(String appId, String appName)
        {
            int result = -1;
            if(msgr != null) {
                // Each call builds a new RPC, which starts a new handler thread for its reply.
                RPC msgr = new RPC(this.msgr);
                result = msgr.installApp(appId, appName);
            } else Log.e(TAG, "Can't install app before connected");
            return result;
        }

        private synchronized int signInToSecureHub()
        {
            int result = -1;
            if(msgr != null) {
                RPC msgr = new RPC(this.msgr);
                result = msgr.signInToSecureHub();
            } else Log.e(TAG, "Can't sign-in before connected");
            return result;
        }

        private Intent makeIntent(String packageName)
        {
            Intent i = new Intent();
            // Targets the SecureService class by its full name inside the given package.
            ComponentName c = new ComponentName(packageName, CLASS);
            i.setComponent(c);
            return i;
        }

        private boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }
    }
}
