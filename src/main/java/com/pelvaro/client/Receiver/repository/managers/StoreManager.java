/*
 * Empty class with only a no-argument constructor; it holds no state or behavior.
 */
package com.pelvaro.client.Receiver.repository.managers;

public class StoreManager
{

    public StoreManager()
    {
    }
}
