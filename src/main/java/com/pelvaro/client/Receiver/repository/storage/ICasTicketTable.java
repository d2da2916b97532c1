/*
 * Mirrors the event hub repository contract at table level, keyed by host, and adds a call that
 * clears every stored event hub record at once.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.Hashtable;

public interface ICasTicketTable {

    int removeEventHubData(@NonNull final String host);
    boolean addEventHubData(@NonNull final String host, @NonNull final String ticket, @NonNull final String kpsServerUrl, @NonNull final String username, @NonNull final String accountId, final String audienceId);
    Hashtable getEventHubData(@NonNull final String host);
    void removeAllEventHubData();
}
