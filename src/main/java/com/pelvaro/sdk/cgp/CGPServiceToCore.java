/*
 * Lets a service ask the core to open a channel.
 */
package com.pelvaro.sdk.cgp;

public interface CGPServiceToCore {

	CGPChannel openChannel(boolean isMessageFramed, int priority, byte[] extraData);
}
