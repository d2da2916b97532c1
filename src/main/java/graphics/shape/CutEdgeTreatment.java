/*
 * Draws one slanted segment whose direction comes from length, read as an angle in degrees.
 */
package graphics.shape;

import com.google.android.material.shape.ShapePath;

public class CutEdgeTreatment extends EdgeTreatment {

    float size;

    public CutEdgeTreatment() {
        this.size = -1.0f;
    }

    @Deprecated
    public CutEdgeTreatment(float size) {
        super();
        this.size = size;
    }

    @Override
    public void getEdgePathWithDepth(ShapePath shapePath, float length, float interpolation, float depth) {
        shapePath.reset(0, depth * interpolation, 180, 180 - length);
        // With depth d and interpolation t the line runs from (0, d·t) to (d·t·sin, d·t·cos) of
        // length; length 90, d 10, t 1 ends near (10, 0).
        double sin = depth * Math.sin(Math.toRadians(length)) * interpolation;
        double cos = depth * Math.sin(Math.toRadians(90 - length)) * interpolation;
        shapePath.lineTo((float) sin, (float) cos);
    }
}
