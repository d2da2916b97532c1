/*
 * Linear interpolation where t=0 gives a and t=1 gives b, e.g. lerp(2, 10, 0.25) = 1.5 + 2.5 = 4.
 */
package app.interp;

public abstract class Interpolation
{
  public static final float lerp(float a, float b, float t) {
    return (1 - t) * a + t * b;
  }
  
  public static final int lerpInt(int a, int b, float t) 
  { 
    int tempVal = (int) Math.round((double)(b - a) * (double)t);
    return a + tempVal;
  }
  
}
