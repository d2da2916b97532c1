// The smart-card library's receiver for messages from the Chrome smart-card extension (not in the first commit),
// written from its callers: it queues each intent that carries an org.chromium.arc.Request message and wakes the
// requests waiting on it. No Chrome host sends here on these machines.
package com.galrinex.android.pcsclite.client.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ChromeBroadcastReceiver extends BroadcastReceiver {
    public final List<Intent> receivedMessages = new ArrayList<>();
    private final boolean enabled = true;

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null || intent.getExtras().getCharSequence("org.chromium.arc.Request") == null)
            return;
        receivedMessages.add(intent);
        notifyAll();
    }

    public synchronized boolean isStillEnabled() {
        return enabled;
    }
}
