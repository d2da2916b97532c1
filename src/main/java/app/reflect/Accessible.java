package app.reflect;

/**
 * A Named element whose getGetter returns an Accessor that points back to it through getOwner.
 */
public interface Accessible extends Named {
    Accessor getGetter();

    interface AccessorOwner {
        Accessible getOwner();
    }

    interface Accessor extends AccessorOwner, ReflectedConstructor {
    }
}
