package app.reflect;

/**
 * An Accessible with a second accessor, getGetter2, whose PropertyGetter points back to its owner.
 */
public interface PropertyDescriptor  extends Accessible {
  PropertyGetter getGetter2();

    interface PropertyGetter extends AccessorOwner, ReflectedConstructor {
    }
}
