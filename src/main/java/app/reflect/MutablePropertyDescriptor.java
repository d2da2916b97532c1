package app.reflect;

import kotlin.jvm.functions.Function2;

/**
 * A property that can also be written through setValue, and whose getGetter2 is narrowed to an
 * accessor that is also a Kotlin Function2.
 */
public interface MutablePropertyDescriptor extends ReflectedMemberFunction, PropertyDescriptor {

    void setValue(Object receiver, Object value);

    @Override
    MutablePropertySetter getGetter2();

    interface MutablePropertySetter extends PropertyGetter, Function2 {
    }
}
