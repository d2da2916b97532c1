/*
 * Declares one callback that registers a repository from a prompt result.
 */
package com.pelvaro.client.Receiver.contracts;

public interface RepositoryListener {
    void registerRepository(PromptResult promptResult);
}
