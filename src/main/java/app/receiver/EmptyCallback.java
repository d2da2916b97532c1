package app.receiver;

/**
 * Empty implementation of TagLogger.
 */
public class EmptyCallback implements TagLogger {}
