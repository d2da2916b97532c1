package app.reflect;

import function.Function0;

public interface ValueProperty extends Accessible, Function0 {
    Object get();

    @Override
    ValueGetter getGetter();

    interface ValueGetter extends Accessor, Function0 {
    }
}
