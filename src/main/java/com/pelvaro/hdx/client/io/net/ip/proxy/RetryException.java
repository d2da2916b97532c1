package com.pelvaro.hdx.client.io.net.ip.proxy;

import java.io.IOException;

/**
 * Thrown by a proxy layer when the connection should be tried again with the chain's next set of
 * proxies.
 */
public class RetryException extends IOException {
}
