package app.reflect;

import java.util.List;

import kotlin.reflect.KVariance;

/**
 * A Declaration that describes a type parameter by its name, its upper bounds and its Kotlin
 * KVariance.
 */
public interface TypeParameter extends Declaration {
    String getName();

        List getUpperBounds();

    KVariance getVariance();
}
