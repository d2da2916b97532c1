/*
 * Empty abstract class; it has no members and cannot be instantiated.
 */
package com.pelvaro.client.Receiver.logger.views;

public abstract class LogViewsBase {
}
