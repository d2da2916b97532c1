/*
 * Draws a corner as a three-point path whose middle point sits at x = interpolation; length and
 * angle do not affect it.
 */
package graphics.shape;

import com.google.android.material.shape.ShapePath;

public final class RoundedCornerTreatment extends CornerTreatment {

    private final float radius;

    public RoundedCornerTreatment(float radius) {
        super();
        // Stored 0.001 below the given radius, so 10 becomes 9.999.
        this.radius = radius - 0.001F;
    }

    @Override
    boolean isRounded() {
        return true;
    }

    @Override
    public void getCornerPath(float length, float interpolation, float angle, ShapePath shapePath) {
        // Three-point marker around the center, peaking at the diagonal of the radius
        float offset = (float) (radius * Math.sqrt(2.0D) / 2.0D);
        // start equals offset, since r² − (r√2/2)² = r²/2; for radius 10 the points are about
        // (i−7.07, 2.93), (i, −4.14), (i+7.07, 2.93).
        float start = (float) Math.sqrt(Math.pow(radius, 2.0D) - Math.pow(offset, 2.0D));
        shapePath.reset(interpolation - offset, (float) -(radius * Math.sqrt(2.0D) - radius) + start);
        shapePath.lineTo(interpolation, (float) -(radius * Math.sqrt(2.0D) - radius));
        shapePath.lineTo(interpolation + offset, (float) -(radius * Math.sqrt(2.0D) - radius) + start);
    }
}
