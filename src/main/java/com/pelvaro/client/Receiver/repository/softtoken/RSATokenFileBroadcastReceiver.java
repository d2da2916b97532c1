/*
 * Relays a token-file-refresh broadcast to an IRefreshRSASoftoken callback. Static helpers
 * register or unregister a receiver for that one action and send the broadcast, so a sender and
 * any registered receivers in the same process meet through the shared action string.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RSATokenFileBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Sender and filter both use this action string, so changing it here changes both sides
     * together.
     */
    private static String RSA_TOKENFILE_REFRESH_INTENT = "citrix.rsa.intent.action.TOKENFILE_REFRESH";
    IRefreshRSASoftoken m_callback;

    public RSATokenFileBroadcastReceiver(IRefreshRSASoftoken refreshTokenCallback)
    {
        m_callback = refreshTokenCallback;
    }

    public static void registerBroadcastReciever(RSATokenFileBroadcastReceiver tokenBroadcastReceiver, Context context)
    {
        IntentFilter intentFilter = new IntentFilter(RSA_TOKENFILE_REFRESH_INTENT);
        // A null context or receiver silently skips registration.
        if (context != null && tokenBroadcastReceiver != null)
        {
            context.registerReceiver(tokenBroadcastReceiver, intentFilter);
        }
    }

    public static void unregisterBroadcastReciever(RSATokenFileBroadcastReceiver tokenBroadcastReceiver, Context context)
    {
        if (context != null && tokenBroadcastReceiver != null)
        {
            // Android throws IllegalArgumentException if this receiver was never registered, so
            // calls must pair with registerBroadcastReciever.
            context.unregisterReceiver(tokenBroadcastReceiver);
        }
    }


    public static void sendRSATokenFileRefreshBroadcast(Context context)
    {
        Intent intentTokenFileRefresh = new Intent();
        intentTokenFileRefresh.setAction(RSA_TOKENFILE_REFRESH_INTENT);
        // Unlike the other helpers, this one has no null check on context.
        context.sendBroadcast(intentTokenFileRefresh);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs on the main thread for receivers registered this way.
        m_callback.refreshRSASoftoken();
    }
}
