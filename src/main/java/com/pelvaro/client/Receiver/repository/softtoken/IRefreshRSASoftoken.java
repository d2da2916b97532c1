package com.pelvaro.client.Receiver.repository.softtoken;

/**
 * Notified when the RSA token file changes.
 */
public interface IRefreshRSASoftoken
{
    /**
     * Callback used when there is change in rsa token.
     */
    public void refreshRSASoftoken();
}
