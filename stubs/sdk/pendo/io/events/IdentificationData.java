// Stand-in for the Pendo SDK's IdentificationData (sdk.pendo.io.events, not on Maven Central): what identifies a
// view on screen (ids, type, place, texts kept as Base64), and the fields on which two of them differ. Used by
// identification/ViewIdentificationHelper.
package sdk.pendo.io.events;

import android.util.Base64;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import sdk.pendo.io.comparison.DiffEntry;
import sdk.pendo.io.comparison.IdentificationDiff;

public final class IdentificationData {
    private final LegacyTexts legacyTexts = new LegacyTexts();
    private String predicate;
    private String label;
    private String textBase64;
    private String accessibilityBase64;
    private List<String> nestedTexts;
    private String id;
    private List<String> idOfParents = new ArrayList<>();
    private int childCount;
    private boolean insideList;
    private int indexInParent = -1;
    private boolean insideDrawer;
    private boolean isList;
    private String type;

    public static final class LegacyTexts {
        private String legacyTextBase64;
        private String legacyAccessibilityBase64;
        private List<String> nestedTexts;

        public void setText(String text) {
            legacyTextBase64 = base64(text);
        }

        public String getLegacyTextBase64() {
            return legacyTextBase64;
        }

        public void setAccessibilityData(String accessibility) {
            legacyAccessibilityBase64 = base64(accessibility);
        }

        public String getLegacyAccessibilityBase64() {
            return legacyAccessibilityBase64;
        }

        public void setNestedTexts(List<String> texts) {
            nestedTexts = texts;
        }
    }

    private static String base64(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public LegacyTexts getLegacyTexts() {
        return legacyTexts;
    }

    public void setPredicate(View view) {
        predicate = view.getClass().getName();
    }

    public void retrieveViewTag(View view) {
        label = view.getTag() instanceof String ? (String) view.getTag() : null;
    }

    public void setText(String text) {
        textBase64 = base64(text);
    }

    public String getTextBase64() {
        return textBase64;
    }

    public void setAccessibility(String accessibility) {
        accessibilityBase64 = base64(accessibility);
    }

    public String getAccessibilityBase64() {
        return accessibilityBase64;
    }

    public void setNestedTexts(List<String> texts) {
        nestedTexts = texts;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdOfParents(List<String> ids) {
        idOfParents = ids;
    }

    public void setChildCount(int count) {
        childCount = count;
    }

    public void setInsideList(boolean inside) {
        insideList = inside;
    }

    public void setIndexInParent(int index) {
        indexInParent = index;
    }

    public void setInsideDrawer(boolean inside) {
        insideDrawer = inside;
    }

    public void setIsList(boolean list) {
        isList = list;
    }

    public void setType(String type) {
        this.type = type;
    }

    private Map<String, Object> fields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("type", type);
        fields.put("text", textBase64);
        fields.put("accessibility", accessibilityBase64);
        fields.put("nestedTexts", nestedTexts);
        fields.put("RAPredicate", predicate);
        fields.put("label", label);
        fields.put("parentId", idOfParents.isEmpty() ? null : idOfParents.get(0));
        fields.put("idOfParents", idOfParents);
        fields.put("indexInParent", indexInParent);
        fields.put("childCount", childCount);
        fields.put("insideList", insideList);
        fields.put("insideDrawer", insideDrawer);
        fields.put("isList", isList);
        return fields;
    }

    public IdentificationDiff diff(IdentificationData other) {
        IdentificationDiff diff = new IdentificationDiff();
        Map<String, Object> theirs = other.fields();
        for (Map.Entry<String, Object> field : fields().entrySet())
            if (!Objects.equals(field.getValue(), theirs.get(field.getKey())))
                diff.add(new DiffEntry(field.getKey()));
        return diff;
    }
}
