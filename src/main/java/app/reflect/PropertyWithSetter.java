package app.reflect;

import kotlin.jvm.functions.Function1;

/**
 * Joins ValueProperty and PropertyDescriptor, and narrows getGetter2 to an accessor that is also a
 * Kotlin Function1.
 */
public interface PropertyWithSetter extends ValueProperty,PropertyDescriptor {

    interface PropertySetter extends PropertyGetter , Function1 {

    }

    PropertySetter getGetter2();
}
