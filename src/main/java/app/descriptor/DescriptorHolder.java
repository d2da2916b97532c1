/*
 * Holds one shared anonymous UserDataKey created at class load; the anonymous subclass adds no
 * state, so the instance is told apart only by its identity.
 */
package app.descriptor;

public abstract class DescriptorHolder {
   private static final kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor.UserDataKey EMPTY_DESCRIPTOR = new kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor.UserDataKey() {};

   public static final kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor.UserDataKey getEmptyDescriptor() {
      return EMPTY_DESCRIPTOR;
   }
}
