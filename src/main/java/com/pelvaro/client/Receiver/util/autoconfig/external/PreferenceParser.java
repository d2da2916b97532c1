/*
 * Walks a preference-screen XML resource and collects default values by preference key. parse
 * opens the resource, populate visits each start tag, and for ListPreference and
 * CheckBoxPreference tags addEntry reads the key and defaultValue attributes through getAttribute
 * and stores a TypedValue. Checkbox defaults become booleans (type 3), and list defaults stay
 * strings (type 1) after "@" references go through the caller's resourceProvider. A tag without a
 * key or defaultValue adds nothing, and a parse error keeps whatever was collected before it.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Xml;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData.TypedValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PreferenceParser {
    private static final String KEY = "key";

    /**
     * Tag names are compared exactly, so a fully qualified name such as
     * "androidx.preference.ListPreference" is not collected.
     */
    private final List<String> supportedTags;
    private final static String TAG = "PreferenceParser";

    PreferenceParser() {
        supportedTags = Arrays.asList("ListPreference", "CheckBoxPreference");
    }

    @SuppressWarnings("unchecked")
    private void addEntry(AttributeSet attributeSet, Map<String, TypedValue> defaults, String tagName, UnaryOperator<String> resourceProvider) {
        String key = getAttribute(KEY, attributeSet);
        if (key != null) {
            TypedValue typedValue = getValue(tagName, attributeSet, resourceProvider);
            if (typedValue != null) {
                // A later tag with the same key overwrites the earlier entry.
                defaults.put(key, typedValue);
            }
        }
    }

    /**
     * Hands the whole string, "@" included, to resourceProvider, which does its own parsing of the
     * id.
     */
    private String decode(String defaultValue, UnaryOperator<String> resourceProvider) {
        if (defaultValue.startsWith("@")) {
            return resourceProvider.apply(defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Linear scan that returns the value of the first attribute whose name equals key, or null
     * when none does.
     */
    private String getAttribute(String key, AttributeSet attributeSet) {
        final int index = attributeSet.getAttributeCount();
        for (int i = 0; i < index; i++) {
            String name = attributeSet.getAttributeName(i);

            if (key.equals(name)) {
                return attributeSet.getAttributeValue(i);
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private TypedValue getValue(String tagName, AttributeSet attributeSet, UnaryOperator<String> resourceProvider) {
        String defaultValue = getAttribute("defaultValue", attributeSet);
        if (defaultValue == null) return null;

        TypedValue result;
        switch (tagName) {
            case "CheckBoxPreference":
                // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                // else, including an "@" reference, becomes false.
                result = new TypedValue<>(3, Boolean.parseBoolean(defaultValue));
                break;
            case "ListPreference":
                result = new TypedValue<>(1, decode(defaultValue, resourceProvider));
                break;
            default:
                result = null;
        }

        return result;
    }

    private void populate(XmlResourceParser xmlResourceParser, AttributeSet attributeSet, Map<String, TypedValue> defaults, UnaryOperator<String> resourceProvider) throws IOException, XmlPullParserException {
        // Depth when the walk starts; an END_TAG at this depth or shallower, or the end of the
        // document, stops the loop, so all nested tags in between are visited.
        final int depth = xmlResourceParser.getDepth();

        for (; ; ) {
            int type = xmlResourceParser.next();
            if ((type == XmlPullParser.END_TAG && xmlResourceParser.getDepth() <= depth)
                    || type == XmlPullParser.END_DOCUMENT
            ) {
                break;
            }

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlResourceParser.getName();
            if (supportedTags.contains(tagName)) {
                addEntry(attributeSet, defaults, tagName, resourceProvider);
            }
        }
    }

    Map<String, TypedValue> parse(Context context, int resource, UnaryOperator<String> resourceProvider) {

        XmlResourceParser xmlResourceParser = context.getResources().getXml(resource);
        Map<String, TypedValue> defaults = new ArrayMap<>();

        // The returned map is never null: on IOException or XmlPullParserException the error is
        // logged and the entries collected so far are returned.
        try {
            populate(xmlResourceParser, Xml.asAttributeSet(xmlResourceParser), defaults, resourceProvider);
        } catch (IOException | XmlPullParserException e) {
            AppLogger.error(TAG, "getDefaults: Failed with", e);
        }

        // Runs after a successful parse and after a caught parse failure alike.
        xmlResourceParser.close();

        return defaults;
    }
}
