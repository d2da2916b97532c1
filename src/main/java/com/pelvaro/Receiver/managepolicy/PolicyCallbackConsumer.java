/*
 * Action applied to each registered PolicyCallback during a broadcast; it may throw
 * RemoteException.
 */
package com.pelvaro.Receiver.managepolicy;

import android.os.RemoteException;

public interface PolicyCallbackConsumer {
    void accept(PolicyCallback policyCallback) throws RemoteException;
}
