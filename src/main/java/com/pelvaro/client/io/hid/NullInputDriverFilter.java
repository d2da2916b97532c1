package com.pelvaro.client.io.hid;

/**
 * Null {@link InputDriverFilter} implementation which discards input
 * events.
 *
 * <p>Use with caution: hanging off the end of an InputDriver: all
 * input events are discarded.
 */
public class NullInputDriverFilter extends InputDriverFilterAdapter {

    public NullInputDriverFilter() {
	super("Null");
    }

    /**
     * Always throws, so this filter can only end a chain and never forwards.
     */
    public void setNextFilter(InputDriverFilter filter){
	throw new IllegalArgumentException("Unsupported");
    }
}
