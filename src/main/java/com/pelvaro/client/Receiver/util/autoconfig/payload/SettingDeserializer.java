/*
 * Turns JSON preference entries into PreferenceMetaData by passing each one along a chain of
 * per-type handlers. Each handler inspects the entry's "value" member and either builds an entry
 * with a numeric type tag or hands the entry on, so the first handler that accepts wins and null
 * comes back when none does. The chain order is int, long, float, string set, boolean, then
 * string. deserialize reads a category object and stamps its single userOverride flag on every
 * kept entry, while parse takes a bare array and reads the flag from each element. Both paths drop
 * entries that come back null or report isInvalid.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingDeserializer implements JsonDeserializer<Setting> {

    private static final String TAG = "SettingDeserializer";

    /**
     * An optional minus sign followed by digits only, so "+5", "1e3" or " 7" do not match and
     * reach later handlers.
     */
    private static final Pattern INTEGER_NUMBER = Pattern.compile("-?\\d+");
    /**
     * Needs digits on both sides of the point, so "1." and ".5" do not match and end up as plain
     * strings.
     */
    private static final Pattern DECIMAL_NUMBER = Pattern.compile("-?\\d+\\.\\d+");

    /**
     * Compared ignoring case, so "TRUE" and "False" are also taken as booleans.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    static Pattern getDecimalNumberPattern() {
        return DECIMAL_NUMBER;
    }

    static Pattern getIntegerNumberPattern() {
        return INTEGER_NUMBER;
    }

    /**
     * Expects an object holding a "settings" array plus "category" and "userOverride" primitives,
     * and reads all three without checking that they are present.
     */
    @Override
    public Setting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        List<PreferenceMetaData> preferenceMetaData = new ArrayList<>();

        for (JsonElement jsonElement : json.getAsJsonObject().getAsJsonArray("settings")) {
            PreferenceMetaData preferenceMetaDataEntry = handler.parse(jsonElement);
            if (preferenceMetaDataEntry != null && !preferenceMetaDataEntry.isInvalid()) {
                preferenceMetaData.add(preferenceMetaDataEntry);
            }
        }

        JsonPrimitive category = json.getAsJsonObject().getAsJsonPrimitive("category");
        JsonPrimitive isUserOverrideSupported = json.getAsJsonObject().getAsJsonPrimitive("userOverride");

        Setting setting = new Setting();
        setting.category = category.getAsString();
        setting.userOverride = isUserOverrideSupported.getAsBoolean();

        // Runs after filtering, so only kept entries get the flag, and the category value replaces
        // whatever each entry had; "userOverride": false here gives false on every kept entry.
        for (PreferenceMetaData metaData : preferenceMetaData) {
            metaData.setUserOverride(setting.isUserOverride());
        }

        setting.setPreferences(preferenceMetaData);

        return setting;
    }

    /**
     * Parses a bare array of preferences, each entry carrying its own userOverride flag.
     */
    public List<PreferenceMetaData> parse(JsonArray jsonArray) {
        List<PreferenceMetaData> preferenceMetaData = new ArrayList<>();

        for (JsonElement jsonElement : jsonArray) {
            PreferenceMetaData preferenceMetaDataEntry = handler.parse(jsonElement);
            if (preferenceMetaDataEntry != null && !preferenceMetaDataEntry.isInvalid()) {
                // The flag is read only for entries already accepted, and each element must itself
                // carry a "userOverride" primitive, because here it is not shared by a category.
                preferenceMetaDataEntry.setUserOverride(
                        jsonElement.getAsJsonObject().getAsJsonPrimitive("userOverride").getAsBoolean());
                preferenceMetaData.add(preferenceMetaDataEntry);
            }
        }

        return preferenceMetaData;
    }

    /**
     * Built once per SettingDeserializer and shared by both deserialize and parse.
     */
    public final DeserializationHandler handler = new DeserializationHandler();

    class DeserializationHandler {
        private final BaseDeserializer handler;

        DeserializationHandler() {
            // Order matters: int comes before long so values that fit in 32 bits get tag 4, and
            // the numeric and boolean checks come before the string catch-all so "42" or "true"
            // are not kept as text. The innermost null ends the chain.
            handler = new IntDeserializer(
                    new LongDeserializer(
                            new FloatDeserializer(
                                    new StringSetDeserializer(
                                            new BooleanDeserializer(
                                                    new StringDeserializer(null))))));
        }

        PreferenceMetaData parse(JsonElement jsonElement) {
            return handler.handle(jsonElement);
        }
    }

    /**
     * A chain link. Subclasses try their own type and call super.handle to defer, which forwards
     * to next or returns null at the end of the chain.
     */
    abstract class BaseDeserializer {
        final BaseDeserializer next;

        BaseDeserializer(BaseDeserializer next) {
            this.next = next;
        }

        /**
         * Shared by all handlers. The name is copied only when present, stringValue comes from
         * String.valueOf of the typed value, and the typed value is stored as is.
         */
        PreferenceMetaData construct(JsonElement jsonElement, PreferenceMetaData.TypedValue<?> typedValue) {
            PreferenceMetaData entry = new PreferenceMetaData();

            final JsonElement name = jsonElement.getAsJsonObject().get("name");
            if (name != null) {
                entry.name = name.getAsString();
            }

            // In order to persist the values we will have to convert the value into a string
            Object actualValue = typedValue.value;
            if (actualValue != null) {
                // For example, int 42 gives "42", float 2.5f gives "2.5", and a set holding "a"
                // gives "[a]".
                entry.stringValue = String.valueOf(actualValue);
            }
            entry.typedValue = typedValue;

            return entry;
        }

        PreferenceMetaData handle(JsonElement jsonElement) {
            return next != null
                    ? next.handle(jsonElement)
                    : null;
        }
    }

    class IntDeserializer extends BaseDeserializer {

        IntDeserializer(final BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement jsonElement) {
            // Every handler calls getAsJsonObject on the entry, so each entry must be a JSON
            // object. A JSON string "42" also matches here, because the check runs on its text.
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                final String entryValue = value.getAsString();
                final Matcher matcher = getIntegerNumberPattern().matcher(entryValue);
                if (matcher.matches()) {
                    // The value is parsed as a long first so the cast can be compared:
                    // "3000000000" matches the pattern but changes when cast to int, so it falls
                    // through to LongDeserializer. Digit strings beyond the long range make
                    // Long.parseLong throw NumberFormatException, which is not caught here.
                    final long longVal = Long.parseLong(entryValue);
                    final int integer = (int) longVal;
                    if (integer == longVal) {
                        return construct(jsonElement, new PreferenceMetaData.TypedValue<>(4, value.getAsInt()));
                    }
                }
            }

            return super.handle(jsonElement);
        }
    }

    class LongDeserializer extends BaseDeserializer {

        LongDeserializer(final BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement jsonElement) {
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                final String entryValue = value.getAsString();
                final Matcher matcher = getIntegerNumberPattern().matcher(entryValue);
                if (matcher.matches()) {
                    final long longVal = Long.parseLong(entryValue);
                    // Values equal to the int bounds were already taken by IntDeserializer, so
                    // this handler receives values outside the int range, and 3000000000 gets tag
                    // 2.
                    if (longVal >= Integer.MAX_VALUE || longVal <= Integer.MIN_VALUE) {
                        return construct(jsonElement, new PreferenceMetaData.TypedValue<>(2, value.getAsLong()));
                    }
                }
            }

            return super.handle(jsonElement);
        }
    }

    class FloatDeserializer extends BaseDeserializer {

        FloatDeserializer(final BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement jsonElement) {
            // Try to fetch float.
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                final String entryValue = value.getAsString();
                // Integers were taken earlier, so this handler only sees text with a decimal
                // point. "1.5" gets tag 6, and extra digits are lost in float, so "0.123456789" is
                // stored as 0.12345679.
                final Matcher matcher = getDecimalNumberPattern().matcher(entryValue);
                if (matcher.matches()) {
                    return construct(jsonElement,
                            new PreferenceMetaData.TypedValue<>(6, value.getAsFloat()));
                }
            }

            return super.handle(jsonElement);
        }
    }

    class BooleanDeserializer extends BaseDeserializer {

        BooleanDeserializer(final BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement jsonElement) {
            // Try to fetch boolean.
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                final String entryValue = value.getAsString();
                // Only true or false in any case are accepted here; "yes" is left for the string
                // handler.
                if (TRUE.equalsIgnoreCase(entryValue) || FALSE.equalsIgnoreCase(entryValue)) {
                    return construct(jsonElement,
                            new PreferenceMetaData.TypedValue<>(3, value.getAsBoolean()));
                }
            }

            return super.handle(jsonElement);
        }
    }

    class StringSetDeserializer extends BaseDeserializer {

        StringSetDeserializer(final BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement jsonElement) {

            // Try to fetch stringSet.
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            // This is the only handler that accepts arrays. Each element is read as text and
            // duplicates collapse, so ["a","a",1] gives {"a","1"}, and an empty array gives an
            // empty set.
            if (value != null && value.isJsonArray()) {
                // If reading an element fails with one of the caught exceptions, the entry falls
                // through to the boolean and string handlers, which reject arrays, so the result
                // is null.
                try {
                    final JsonArray array = value.getAsJsonArray();
                    final Set<String> entryValue = new HashSet<>();
                    for (JsonElement je : array) {
                        entryValue.add(je.getAsString());
                    }
                    return construct(jsonElement,
                            new PreferenceMetaData.TypedValue<>(5, entryValue));

                } catch (ClassCastException | IllegalStateException e) {
                    // Not a set of strings; let the next deserializer try.
                }

            }

            return super.handle(jsonElement);
        }
    }

    class StringDeserializer extends BaseDeserializer {

        StringDeserializer(final BaseDeserializer deserializerChain) {
            super(deserializerChain);
        }

        @Override
        public PreferenceMetaData handle(final JsonElement jsonElement) {
            // Try to fetch String.
            JsonElement value = jsonElement.getAsJsonObject().get("value");
            // Catch-all for any primitive still left, so "abc" or "1." becomes tag 1. JSON null,
            // objects and arrays go to super and end as null.
            if (value != null && value.isJsonPrimitive()) {
                return construct(jsonElement, new PreferenceMetaData.TypedValue<>(1, value.getAsString()));
            }

            return super.handle(jsonElement);
        }
    }

}
