/*
 * Contract for accepting work items whose boolean result controls further processing.
 */
package com.pelvaro.client.asyncProtocolGenerator;

public interface IAsyncProtocolGenerator
{
    interface IAsyncWorkItem
    {
        boolean processWorkItem();
    }

    void enqueue(IAsyncWorkItem workItem);
}
