package app.reflect;

import java.util.List;

/**
 * An Annotated element that reports its type parameters, whether it is reified, and its enclosing
 * Declaration.
 */
public interface ClassLike extends Annotated {
    List getTypeParameters();

    boolean isReified();

    Declaration getContainer();
}
