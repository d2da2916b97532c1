// Stand-in for the Pendo SDK's ViewUtils (sdk.pendo.io.utilities, not on Maven Central): reads a view's texts,
// content descriptions, resource id name, toolbar title and list/drawer placement. Used by
// identification/ViewIdentificationHelper.
package sdk.pendo.io.utilities;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {
    private static volatile boolean insideDrawer;

    private ViewUtils() {
    }

    public static final class TextCollector {
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder accessibility = new StringBuilder();
        private final List<String> nestedTexts = new ArrayList<>();

        public String getText() {
            return text.length() == 0 ? null : text.toString();
        }

        public String getAccessibility() {
            return accessibility.length() == 0 ? null : accessibility.toString();
        }

        public List<String> getNestedTexts() {
            return nestedTexts.isEmpty() ? null : nestedTexts;
        }
    }

    public static boolean hasTitleTextView(View view) {
        return view instanceof Toolbar || view instanceof androidx.appcompat.widget.Toolbar;
    }

    public static TextView getTitleTextView(View view) {
        return findTitleTextView(view, false);
    }

    public static TextView findTitleTextView(View view, boolean deep) {
        CharSequence title = view instanceof Toolbar ? ((Toolbar) view).getTitle()
            : view instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) view).getTitle() : null;
        return title == null ? null : findText(view, title.toString(), deep);
    }

    private static TextView findText(View view, String text, boolean deep) {
        if (!(view instanceof ViewGroup))
            return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText()))
                return (TextView) child;
            TextView found = deep ? findText(child, text, true) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    public static void collectTexts(View view, boolean deep, TextCollector collector) {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText) && ((TextView) child).getText().length() > 0) {
                String text = ((TextView) child).getText().toString();
                collector.text.append(collector.text.length() == 0 ? "" : " ").append(text);
                collector.nestedTexts.add(text);
            }
            String description = getAccessibilityText(child);
            if (description != null)
                collector.accessibility.append(collector.accessibility.length() == 0 ? "" : " ").append(description);
            if (deep)
                collectTexts(child, true, collector);
        }
    }

    public static void collectLegacyTexts(View view, boolean deep, TextCollector collector, boolean legacy) {
        collectTexts(view, deep, collector);
    }

    public static String getAccessibilityText(View view) {
        CharSequence description = view.getContentDescription();
        return description == null || description.length() == 0 ? null : description.toString();
    }

    public static String getViewId(View view) {
        if (view.getId() == View.NO_ID)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static boolean isList(View view) {
        return view instanceof AdapterView || view instanceof RecyclerView;
    }

    public static boolean isInsideList(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof View && isList((View) parent))
                return true;
        return false;
    }

    public static boolean isInsideDrawer() {
        return insideDrawer;
    }
}
