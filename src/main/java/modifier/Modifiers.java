/*
 * One query telling whether the implementing element is marked suspend.
 */
package modifier;

public interface Modifiers {
    boolean isSuspend();
}
