/*
 * Callback for telling the user something, chosen by an integer message ID.
 */
package com.pelvaro.client.gui;

public interface UserNotifier
{
    public void notifyUser(int messageID);
}
