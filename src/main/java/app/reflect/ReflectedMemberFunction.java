package app.reflect;

import function.Consumer2;

public interface ReflectedMemberFunction extends Accessible, Consumer2 {
    /**
     * This still overrides Accessible.getGetter without the annotation, narrowing the return to
     * UnaryGetter.
     */
    UnaryGetter getGetter();

    interface UnaryGetter extends Accessor, Consumer2 {
    }

    Object get(Object o);
}
