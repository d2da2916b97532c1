/*
 * Edge drawing whose three entry points delegate downward: getEdgePathForBounds resolves the
 * corner size against the bounds as a depth, getEdgePathWithDepth drops that depth, and
 * getEdgePath adds nothing, so subclasses override whichever level needs its inputs.
 */
package graphics.shape;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapePath;

import android.graphics.RectF;

public class EdgeTreatment {

    public EdgeTreatment() {

    }

    public void getEdgePath(float length, float interpolation, ShapePath shapePath) {

    }

    public void getEdgePathWithDepth(ShapePath shapePath, float length, float interpolation, float depth) {
        getEdgePath(length, interpolation, shapePath);
    }

    public void getEdgePathForBounds(ShapePath shapePath, float length, float interpolation, RectF bounds, CornerSize cornerSize) {
        getEdgePathWithDepth(shapePath,
                length,
                interpolation,
                cornerSize.getCornerSize(bounds));
    }
}
