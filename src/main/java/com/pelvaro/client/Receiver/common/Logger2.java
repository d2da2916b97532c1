/*
 * Logging contract with four levels, each tagged by a class name and a message.
 */
package com.pelvaro.client.Receiver.common;

public interface Logger2 {

    void logError(String className, String message);

    void logVerbose(String className, String message);

    void logWarning(String className, String message);

    void logInfo(String className, String message);

}
