package app.reflect;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument Accessible usable as a Kotlin Function2, whose getGetter is narrowed to a
 * Function2 accessor.
 */
public interface BinaryProperty extends Accessible, Function2 {
    interface BinaryGetter extends Accessor, Function2 {
    }

    Object combine(Object o, Object e);

    BinaryGetter getGetter();
}
