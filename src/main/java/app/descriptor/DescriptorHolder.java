package app.descriptor;

public abstract class DescriptorHolder {
   /**
    * A single shared anonymous instance, so every caller gets the same empty descriptor object.
    */
   private static final kotlin.reflect.jvm.internal.impl.descriptors.a_2.a_3 EMPTY_DESCRIPTOR = new kotlin.reflect.jvm.internal.impl.descriptors.a_2.a_3() {};

   public static final kotlin.reflect.jvm.internal.impl.descriptors.a_2.a_3 getEmptyDescriptor() {
      return EMPTY_DESCRIPTOR;
   }
}
