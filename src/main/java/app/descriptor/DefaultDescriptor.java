/*
 * Abstract descriptor base that fixes isActive to always return true.
 */
package app.descriptor;

public abstract class DefaultDescriptor extends AbstractDescriptor {
   @Override
   public boolean isActive() {
      return true;
   }
}
