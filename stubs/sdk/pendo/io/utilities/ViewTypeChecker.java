// Stand-in for the Pendo SDK's ViewTypeChecker (sdk.pendo.io.utilities, not on Maven Central): a container's texts
// are collected from its children. Used by identification/ViewIdentificationHelper.
package sdk.pendo.io.utilities;

import android.view.View;
import android.view.ViewGroup;

public final class ViewTypeChecker {
    private ViewTypeChecker() {
    }

    public static boolean shouldCollectTexts(View view) {
        return view instanceof ViewGroup;
    }
}
