/*
 * Callbacks for one proxied connection: open result, incoming data slices, closure.
 */
package com.pelvaro.sdk.cgp.services;

public interface DataConsumer
{

    public abstract void connectionOpenResponse(boolean open);

    public abstract void connectionClosed();

    public abstract void consumeData(byte data[], int offset, int length);
}
