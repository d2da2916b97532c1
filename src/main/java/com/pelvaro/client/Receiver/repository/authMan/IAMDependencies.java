/*
 * Adds a callback reporting a successful online authentication for a base URL and user.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.auth.AMClientDependencies;

public interface IAMDependencies extends AMClientDependencies {
    void setOnlineAuthSucceeded(String baseURL, String user);
}
