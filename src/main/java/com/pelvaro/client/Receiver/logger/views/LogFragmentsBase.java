/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.pelvaro.client.Receiver.logger.views;

public abstract class LogFragmentsBase {
}
