/*
 * Empty final class whose private constructor prevents instantiation from outside.
 */
package go.androidEPA.gojni;

public final class GoJniResources
{
  private GoJniResources() {}

}
