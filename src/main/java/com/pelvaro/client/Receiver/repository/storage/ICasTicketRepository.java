/*
 * Declares the contract for storing, fetching and removing per-host event hub records built from a
 * ticket, server URL, user name, account id and an optional audience id.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.Hashtable;

public interface ICasTicketRepository {

    int removeEventHubData(@NonNull final String host);
    boolean addEventHubData(@NonNull final String host, @NonNull final String ticket, @NonNull final String kpsServerUrl, @NonNull final String username, @NonNull final String accountId, final String audienceId);
    Hashtable getEventHubData(@NonNull final String host);
}
