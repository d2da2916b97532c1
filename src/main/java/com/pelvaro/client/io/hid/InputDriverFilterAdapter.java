/*
 * Base class for a chain of input filters: each mouse, wheel and keyboard callback passes its
 * arguments unchanged to nextFilter when one is set, and otherwise drops the event. Subclasses
 * override only the callbacks they want to change, and can hand the event on through super or
 * through nextFilter directly. setNextFilter builds the chain one link at a time. nextFilter
 * starts as null, so until setNextFilter is called every event stops at this filter.
 */
package com.pelvaro.client.io.hid;

import com.pelvaro.client.graphics.CtxPoint;

/**
 * Abstract support-base for those who wish to write an {@link
 * InputDriverFilter}. This abstract version simply forwards to the
 * next filter in the chain and is highly extensible for subclassing
 * filters.
 */
public abstract class InputDriverFilterAdapter implements InputDriverFilter {
    /**
     * Downstream filter that receives forwarded events; null makes this filter the end of the
     * chain. It is protected so overriding subclasses can forward by themselves.
     */
    protected InputDriverFilter nextFilter;
    /**
     * Name given to the constructor and returned unchanged by getInputDriverName; nothing here
     * checks it for null.
     */
    protected String driverName;

    /**
     * Construct a base InputDriverFilter Adapter. Subclasses must
     * set a human-readable String name.
     */
    protected InputDriverFilterAdapter(String name) {
	driverName = name;
    }

    public String getInputDriverName() { return driverName; }

    public InputDriverFilter getNextFilterInChain() { return nextFilter; }

    /**
     * Replaces any earlier link outright, so a filter that was downstream is cut off unless the
     * caller links it after the new one.
     */
    public void setNextFilter(InputDriverFilter filter){ nextFilter = filter; }

    public void mouseButtonPressed(Object source, long when,
				   int buttonNo, int modifiers, int clickCount,
				   CtxPoint location, boolean isPopupTrigger) {
	// Every callback repeats this null check, which makes a filter without a successor a silent
	// sink instead of throwing.
	if (nextFilter != null) {
	    nextFilter.mouseButtonPressed(source, when, buttonNo, modifiers,
					  clickCount, location, isPopupTrigger);
	}

    }

    public void mouseButtonReleased(Object source, long when,
				    int buttonNo, int modifiers, int clickCount,
				    CtxPoint location, boolean isPopupTrigger) {
	if (nextFilter != null) {
	    nextFilter.mouseButtonReleased(source, when, buttonNo, modifiers,
					  clickCount, location, isPopupTrigger);
	}
    }

    public void mouseButtonClicked(Object source, long when,
				   int buttonNo, int modifiers, int clickCount,
				   CtxPoint location, boolean isPopupTrigger) {
	if (nextFilter != null) {
	    nextFilter.mouseButtonClicked(source, when, buttonNo, modifiers,
					  clickCount, location, isPopupTrigger);
	}
    }

    public void mouseWindowEntered(Object source, long when, CtxPoint location) {
	if (nextFilter != null) {
	    nextFilter.mouseWindowEntered(source, when, location);
	}
    }

    public void mouseWindowExited(Object source, long when, CtxPoint location) {
	if (nextFilter != null) {
	    nextFilter.mouseWindowExited(source, when, location);
	}
    }

    /**
     * Motion events carry no click count, unlike the button callbacks; the button number and
     * modifiers are forwarded as received.
     */
    public void mouseMotionMoved(Object source, long when,
	    int buttonNo, int modifiers, CtxPoint location, boolean isPopupTrigger) {
	if (nextFilter != null) {
	    nextFilter.mouseMotionMoved(source, when,
		    buttonNo, modifiers, location, isPopupTrigger);
	}
    }

    public void mouseMotionDragged(Object source, long when,
	    int buttonNo, int modifiers, CtxPoint location, boolean isPopupTrigger) {
	if (nextFilter != null) {
	    nextFilter.mouseMotionDragged(source, when,
		    buttonNo, modifiers, location, isPopupTrigger);
	}
    }

    /**
     * The rotation value is passed on as given, with no accumulation or scaling across calls.
     */
    public void mouseWheelMoved(Object source, long when,
                                int wheelRotation) {
	if (nextFilter != null) {
	    nextFilter.mouseWheelMoved(source, when, wheelRotation);
	}
    }

    public void mouseWheelBlockMoved(Object source, long when,
				      int wheelRotation) {
	if (nextFilter != null) {
	    nextFilter.mouseWheelBlockMoved(source, when, wheelRotation);
	}
    }

    public void keyboardPressed(Object source, long when, int modifiers,
				int keyCode, char keyChar, int keyLocation) {
	if (nextFilter != null) {
	    nextFilter.keyboardPressed(source, when, modifiers,
					  keyCode, keyChar, keyLocation);
	}
    }

    /**
     * Typed events carry only the character and no key code, unlike the pressed and released
     * callbacks.
     */
    public void keyboardTyped(Object source, long when, int modifiers,
			      char keyChar, int keyLocation) {
	if (nextFilter != null) {
	    nextFilter.keyboardTyped(source, when, modifiers,
					  keyChar, keyLocation);
	}

    }
    public void keyboardReleased(Object source, long when, int modifiers,
				 int keyCode, char keyChar, int keyLocation) {
        if (nextFilter != null) {
            nextFilter.keyboardReleased(source, when, modifiers,
                    keyCode, keyChar, keyLocation);
        }

    }
}
