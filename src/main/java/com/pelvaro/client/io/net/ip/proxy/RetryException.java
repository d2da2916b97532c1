/*
 * Empty checked exception with no message or cause, used as a signal.
 */
package com.pelvaro.client.io.net.ip.proxy;

public class RetryException extends Exception {
}
