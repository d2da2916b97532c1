package app.reflect;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument Accessible usable as a Kotlin Function1, where get reads from one object and
 * getGetter is narrowed to a Function1 accessor.
 */
public interface ReflectedMemberFunction extends Accessible, Function1 {
    UnaryGetter getGetter();

    interface UnaryGetter extends Accessor, Function1 {
    }

    Object get(Object o);
}
