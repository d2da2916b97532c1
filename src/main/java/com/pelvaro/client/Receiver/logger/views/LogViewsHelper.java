/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.pelvaro.client.Receiver.logger.views;

public abstract class LogViewsHelper {
}
