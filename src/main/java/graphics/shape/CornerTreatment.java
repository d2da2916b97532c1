/*
 * Base corner drawing: adds one straight segment to (length, 0) and reports not rounded;
 * subclasses override both.
 */
package graphics.shape;

import com.google.android.material.shape.ShapePath;

public class CornerTreatment {

    public CornerTreatment() {

    }

    boolean isRounded() {
        return false;
    }

    public void getCornerPath(float length, float interpolation, float angle, ShapePath shapePath) {
        shapePath.lineTo(length, 0);
    }
}
