/*
 * Declares an abstract base type that carries no fields or methods.
 */
package com.pelvaro.hdx.client.io.net.ip;

public abstract class SocketConnectionBase {
}
