/*
 * Holds one process-wide CryptoProvider that forwards loadKey and transformData to a delegate set
 * through setDelegate. getInstance creates the single instance lazily under the class lock. Until
 * a delegate is set, isInitialized is false and both forwarding calls throw
 * CryptoInitializationException.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CtkipEngineHolder implements CryptoProvider {

    private static CtkipEngineHolder instance;

    private CryptoProvider delegate;

    public static synchronized CtkipEngineHolder getInstance() {
        CtkipEngineHolder rval = null;
        if (null == instance) {
            instance = new CtkipEngineHolder();
        }
        rval = instance;
        return rval;
    }

    public void setDelegate(CryptoProvider delegate) throws CryptoInitializationException {
        // Once the current delegate reports itself initialized, replacement is refused. Passing
        // the holder itself is ignored, because forwarding to itself would recurse without end.
        if (isInitialized()) {
            throw new CryptoInitializationException();
        }
        if (this != delegate) {
            this.delegate = delegate;
        }
    }

    @Override
    public void loadKey(byte[] keyBytes) throws EncryptFailException, CryptoInitializationException {
        if (null == delegate) {
            throw new CryptoInitializationException();
        }
        delegate.loadKey(keyBytes);
    }

    @Override
    public byte[] transformData(byte[] data, BigNumber modulusKey, BigNumber exponentKey)
            throws InvalidParameterException, CryptoInitializationException {
        byte[] rval = null;
        // Null key parts are rejected before the delegate is checked, so they give
        // InvalidParameterException even when no delegate is set.
        if (null == modulusKey || null == exponentKey) {
            throw new InvalidParameterException();
        }
        if (null == delegate) {
            throw new CryptoInitializationException();
        }
        rval = delegate.transformData(data, modulusKey, exponentKey);
        return rval;
    }

    @Override
    public boolean isInitialized() {
        boolean rval = false;
        if (null != delegate) {
            if (true == delegate.isInitialized()) {
                rval = true;
            }
        }
        return rval;
    }

    private CtkipEngineHolder() {

    }
}
