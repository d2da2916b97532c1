package app.reflect;

import kotlin.jvm.functions.Function0;

/**
 * A zero-argument Accessible usable as a Kotlin Function0, where get takes no receiver and
 * getGetter is narrowed to a Function0 accessor.
 */
public interface ValueProperty extends Accessible, Function0 {
    Object get();

    @Override
    ValueGetter getGetter();

    interface ValueGetter extends Accessor, Function0 {
    }
}
