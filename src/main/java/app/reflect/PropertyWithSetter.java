package app.reflect;

import function.Consumer2;

public interface PropertyWithSetter extends ValueProperty,PropertyDescriptor {

    interface PropertySetter extends PropertyGetter , Consumer2 {

    }

    /**
     * Narrows getGetter2 to PropertySetter, so implementations must return that subtype.
     */
    PropertySetter getGetter2();
}
