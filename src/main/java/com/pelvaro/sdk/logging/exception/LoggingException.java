package com.pelvaro.sdk.logging.exception;

/** Thrown when a logger cannot be created. */
public class LoggingException extends RuntimeException {
}
