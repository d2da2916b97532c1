/*
 * An empty abstract class with no members, serving only as a common supertype.
 */
package com.pelvaro.client.Receiver.usecases;

public abstract class BaseRequestMarker {
}
