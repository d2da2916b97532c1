package app.reflect;

import modifier.Modifiers;

/**
 * A Named and Modifiers element that reports the external, infix, inline and operator flags, and
 * redeclares isSuspend from a supertype.
 */
public interface ReflectedConstructor extends Named, Modifiers {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
