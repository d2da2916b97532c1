package com.pelvaro.client.Receiver.util.autoconfig.payload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.collection.ArraySet;

import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import com.google.gson.annotations.SerializedName;

/**
 * The data which backs up each Setting for an online configuration.  This Model can be
 * saved to and retrieved from an SQLite database through static helper functions or
 * the object oriented save and delete functions.
 */
public class PreferenceMetaData implements BaseColumns {
    /**
     * Each row stores one preference keyed by name, with its value in the column set matching its
     * type and an optional default beside it.
     */
    private static final String TAG = "PreferenceMetaData";

    /**
     * Various types of preferences that can be saved and retrieved.
     */
    public static final int STRING = 1;
    public static final int LONG = 2;
    public static final int BOOLEAN = 3;
    public static final int INT = 4;
    public static final int STRING_SET = 5;
    public static final int FLOAT = 6;
    /**
     * Identifies the stored type of a value.  Use the constants defined above.
     */
    @IntDef(value = {STRING, LONG, BOOLEAN, INT, STRING_SET, FLOAT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
    /**
     * Nothing makes key unique, so uniqueness relies on save updating before it inserts.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PreferenceMetaData.TABLE_NAME + " (" +
                    PreferenceMetaData._ID + " INTEGER PRIMARY KEY," +
                    PreferenceMetaData.COLUMN_PREFERENCE_KEY + " TEXT," +
                    PreferenceMetaData.COLUMN_TYPE + " INTEGER," +

                    // Strings only; longs, ints and booleans go to the int columns,
                    // floats to the float columns and string sets to the string set columns.
                    PreferenceMetaData.COLUMN_VALUE + " TEXT," +
                    PreferenceMetaData.COLUMN_DEFAULT_VALUE + " TEXT," +
                    PreferenceMetaData.COLUMN_INT_VALUE + " INTEGER," +
                    PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE + " INTEGER," +
                    PreferenceMetaData.COLUMN_FLOAT_VALUE + " REAL, " +
                    PreferenceMetaData.COLUMN_FLOAT_DEFAULT_VALUE + " REAL," +
                    PreferenceMetaData.COLUMN_STRING_SET_VALUE + " TEXT," +
                    PreferenceMetaData.COLUMN_STRING_SET_DEFAULT_VALUE + " TEXT," +
                    PreferenceMetaData.COLUMN_USER_OVERRIDE + " INTEGER," +
                    PreferenceMetaData.COLUMN_MODIFIED + " INTEGER," +
                    PreferenceMetaData.COLUMN_TIMESTAMP + " INTEGER" +
                    ")";
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PreferenceMetaData.TABLE_NAME;
    private static final String TABLE_NAME = "preference_metadata";
    /**
     * A quick helper method to turn the JSON representation of a stringSet stored in a cursor
     * into a real set.
     *
     * @param v the flattened string set
     * @param g the gson parser
     * @return the parsed set of the flattened string.
     */
    static Set<String> parseStringSet(String v, Gson g) {
        return deSerializeStringSet(v, g);
    }
    private static final String COLUMN_PREFERENCE_KEY = "key";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_DEFAULT_VALUE = "default_value";
    private static final String COLUMN_INT_VALUE = "int_value";
    private static final String COLUMN_INT_DEFAULT_VALUE = "int_default_value";
    private static final String COLUMN_FLOAT_VALUE = "float_value";
    private static final String COLUMN_FLOAT_DEFAULT_VALUE = "float_default_value";
    private static final String COLUMN_STRING_SET_VALUE = "string_set_value";
    private static final String COLUMN_STRING_SET_DEFAULT_VALUE = "string_set_default_value";
    private static final String COLUMN_USER_OVERRIDE = "user_override";
    private static final String COLUMN_MODIFIED = "modified";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String[]
            PROJECTION = {
            _ID,
            COLUMN_PREFERENCE_KEY,
            COLUMN_TYPE,
            COLUMN_VALUE,
            COLUMN_DEFAULT_VALUE,
            COLUMN_INT_VALUE,
            COLUMN_INT_DEFAULT_VALUE,
            COLUMN_FLOAT_VALUE,
            COLUMN_FLOAT_DEFAULT_VALUE,
            COLUMN_STRING_SET_VALUE,
            COLUMN_STRING_SET_DEFAULT_VALUE,
            COLUMN_USER_OVERRIDE,
            COLUMN_MODIFIED,
            COLUMN_TIMESTAMP
    };
    /**
     * Booleans are stored as integers; only 1 reads as true, so any other stored number reads as
     * false.
     */
    private static final BiFunction<Cursor, Integer, Boolean> BOOLEAN_LOADER = ((cursor, iFunction) -> cursor.getInt(iFunction) == 1);
    /**
     * The default value for this preference, wrapped with its type.  May be null.
     */
    private TypedValue defaultValue;
    private boolean modified;
    private boolean userOverride;
    private long timestamp;
    @SerializedName("value")
    String stringValue;
    @SerializedName("name")
    String name;
    /**
     * the value.  Make sure to set the type.
     */
    TypedValue typedValue;

    /**
     * Deserializes a JSON string into a set with Gson.
     */
    private static Set<String> deSerializeStringSet(String s, Gson g) {
        // The raw Set comes from Gson, so elements are checked only when used; a null input string
        // yields null.
        return g.fromJson(s, Set.class);
    }

    /**
     * Find all the preference models represented by the backing SQLStore.
     *
     * @param h the helper to use against the SQLite database.
     * @return a set of all the PreferenceMetaData backing objects represented by the SQLite store
     */
    public static Set<PreferenceMetaData> findAll(AutoConfigDbHelper h) {
        // ArraySet dedupes by equals, which compares name, flags and both typed values; rows
        // sharing all of these collapse into one entry.
        Set<PreferenceMetaData> s = new ArraySet<>();

        SQLiteDatabase db = h.getReadableDatabase();
        Cursor cursor = db.query(
                PreferenceMetaData.TABLE_NAME,   // The table to query
                PreferenceMetaData.PROJECTION,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        while (cursor.moveToNext()) {
            s.add(PreferenceMetaData.fromCursor(cursor, h.getGson()));
        }
        // Not in try-with-resources, so an exception while reading leaves the cursor open.
        cursor.close();
        return s;
    }

    /**
     * Find a singular PreferenceMetaData for the given Preference key on the
     * SQLiteSetStore.
     *
     * @param h    an initialized helper ready to find PreferenceMetaData for the given name
     * @param name the key to use for the lookup, not null if you expect results
     * @return the PreferenceMetaData for this key, or null if one was not found.
     */
    public static PreferenceMetaData findByName(AutoConfigDbHelper h, String name) {
        SQLiteDatabase db = h.getReadableDatabase();
        try (Cursor c = db.query(
                PreferenceMetaData.TABLE_NAME,   // The table to query
                PreferenceMetaData.PROJECTION,             // The array of columns to return (pass null to get all)
                PreferenceMetaData.COLUMN_PREFERENCE_KEY + " = ?",              // The columns for the WHERE clause
                new String[]{name},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        )) {
            // Takes only the first matching row; any duplicate keys are ignored.
            if (c.moveToNext()) {
                return PreferenceMetaData.fromCursor(c, h.getGson());
            }
            return null;
        }
    }

    /**
     * This creates and loads settings from a cursor, provided by the DB helper.
     * It will load a default value if one is recorded and as well as the correct
     * value based off the type.
     *
     * @param c the cursor moved to the row you wish to load the value of
     * @return the model inflated to represent this row.
     */
    private static PreferenceMetaData fromCursor(Cursor c, Gson g) {
        PreferenceMetaData m = new PreferenceMetaData();
        m.name = c.getString(c.getColumnIndexOrThrow(PreferenceMetaData.COLUMN_PREFERENCE_KEY));
        m.userOverride = c.getInt(c.getColumnIndexOrThrow(PreferenceMetaData.COLUMN_USER_OVERRIDE)) == 1;
        m.modified = c.getInt(c.getColumnIndexOrThrow(PreferenceMetaData.COLUMN_MODIFIED)) == 1;
        m.timestamp = c.getLong(c.getColumnIndexOrThrow(PreferenceMetaData.COLUMN_TIMESTAMP));
        int type = c.getInt(c.getColumnIndexOrThrow(PreferenceMetaData.COLUMN_TYPE));
        // An unknown type leaves typedValue null, which makes isInvalid true and save refuse the
        // object.
        switch (type) {
            case STRING_SET:
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_STRING_SET_VALUE, type, getStringSetLoader(g));
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_STRING_SET_DEFAULT_VALUE, type, getStringSetLoader(g));
                break;
            case STRING:
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_VALUE, type, Cursor::getString);
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_DEFAULT_VALUE, type, Cursor::getString);
                break;
            case LONG:
                // LONG, INT and BOOLEAN share the int columns; type decides how the number is read
                // back.
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_INT_VALUE, type, Cursor::getLong);
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, type, Cursor::getLong);
                break;
            case INT:
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_INT_VALUE, type, Cursor::getInt);
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, type, Cursor::getInt);
                break;
            case BOOLEAN:
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_INT_VALUE, type, BOOLEAN_LOADER);
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, type, BOOLEAN_LOADER);
                break;
            case FLOAT:
                m.typedValue = PreferenceMetaData.load(c, PreferenceMetaData.COLUMN_FLOAT_VALUE, type, Cursor::getFloat);
                m.defaultValue = PreferenceMetaData.loadDefault(c, PreferenceMetaData.COLUMN_FLOAT_DEFAULT_VALUE, type, Cursor::getFloat);
                break;
        }
        return m;
    }

    private static BiFunction<Cursor, Integer, Set<String>> getStringSetLoader(Gson g) {
        return new PreferenceMetaData.StringSetLoaderFunction(g);
    }

    /**
     * Extract saved value from the cursor as a TypedValue object.
     *
     * @param c          The cursor backing the load operation.
     * @param columnName a column from this model
     * @param type       the type to wrap the value as for safe-keeping
     * @param f          The way to grab the column value property from columnName in this row for the model.
     * @param <X>        The value type returned by the cursor function
     * @return A TypedValue for a column in the DB
     */
    private static <X> PreferenceMetaData.TypedValue<X> load(Cursor c, String columnName, @Type int type, BiFunction<Cursor, Integer, X> f) {
        // A null column reads as whatever the cursor getter returns for null, for getInt that is
        // 0, so a missing value is not seen as null here.
        return new PreferenceMetaData.TypedValue<>(type, f.apply(c, c.getColumnIndexOrThrow(columnName)));
    }

    static private <X> PreferenceMetaData.TypedValue<X> loadDefault(Cursor c, String columnName, @Type int type, BiFunction<Cursor, Integer, X> f) {
        int index = c.getColumnIndexOrThrow(columnName);
        // Only defaults use the null check, so an absent default stays null instead of turning
        // into 0 or false.
        if (!c.isNull(index)) {
            return load(c, columnName, type, f);
        }
        return null;
    }

    private String serializeStringSet(Set<String> v, Gson g) {
        return g.toJson(v);
    }

    /**
     * @param h an initialized helper, not null, to the store holding this key
     * @return true if changes were deleted, false otherwise.
     */
    public boolean delete(AutoConfigDbHelper h) {
        boolean toR = false;
        SQLiteDatabase db = h.getWritableDatabase();
        String selection = PreferenceMetaData.COLUMN_PREFERENCE_KEY + " = ?";
        String[] selectionArgs = {name};
        // Deletes every row with this key, however many; the return value reports only whether
        // exactly one went.
        int deleted = db.delete(PreferenceMetaData.TABLE_NAME, selection, selectionArgs);
        if (deleted > 0) {
            if (deleted == 1) {
                toR = true;
            } else {
                AppLogger.severe("PreferenceMetaData", "delete: More than one record deleted, expected 1.");
            }
        }
        return toR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreferenceMetaData that = (PreferenceMetaData) o;
        // Compares name with equals, so a null name throws; timestamp and stringValue are left
        // out.
        return modified == that.modified &&
                userOverride == that.userOverride &&
                name.equals(that.name) &&
                Objects.equals(this.typedValue, that.typedValue) &&
                Objects.equals(this.defaultValue, that.defaultValue);
    }

    /**
     * The default value for this preference.
     *
     * @return the value wrapped as TypedValue
     */
    public TypedValue<?> getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the value for this preference.
     *
     * @return the value wrapped as TypedValue
     */
    public PreferenceMetaData.TypedValue getValue() {
        return typedValue;
    }

    @Override
    public int hashCode() {
        // Uses stringValue, which equals ignores; objects equal by equals may still hash
        // differently.
        return Objects.hash(name, stringValue, modified, userOverride);
    }

    public boolean isInvalid() {
        return TextUtils.isEmpty(name) || typedValue == null;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified() {
        modified = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUserOverride() {
        return userOverride;
    }

    /**
     * Save this preference to the backing Android store.  Since this uses typed value type
     * to detect the best method to use to store the value, you must set a typed value before
     * saving; otherwise nothing is saved.
     *
     * @param h the helper to the persistence medium
     * @return true if the operation succeeded in persisting this preference, false otherwise
     */
    public boolean save(AutoConfigDbHelper h) {
        boolean toR = false;
        // Both checks log and return false without touching the database.
        if (name == null) {
            AppLogger.error(TAG, "save: ", new IllegalStateException("Can't save because a null name was found: " + this.toString()));
        } else if (typedValue == null) {
            AppLogger.error(TAG, "save: ", new IllegalStateException("Can't save because a null typedValue was found: " + this.toString()));
        } else {
            SQLiteDatabase db = h.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(PreferenceMetaData.COLUMN_PREFERENCE_KEY, name);
            v.put(PreferenceMetaData.COLUMN_TYPE, typedValue.type);
            v.put(PreferenceMetaData.COLUMN_USER_OVERRIDE, userOverride);
            v.put(PreferenceMetaData.COLUMN_MODIFIED, modified);
            // Stamped with the current time on every save; the timestamp field is not used here.
            v.put(PreferenceMetaData.COLUMN_TIMESTAMP, System.currentTimeMillis());
            // Only the current type's columns are written, so on update, columns from an earlier
            // type keep their old values.
            switch (typedValue.type) {
                case LONG:
                    // Fails with a ClassCastException if the wrapped value is not a Long despite
                    // the LONG type.
                    v.put(PreferenceMetaData.COLUMN_INT_VALUE, (Long) typedValue.asLong());
                    // An absent default is not written, so on update any previously stored default
                    // stays.
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, (Long) defaultValue.asLong());
                    }
                    break;
                case FLOAT:
                    v.put(PreferenceMetaData.COLUMN_FLOAT_VALUE, (Float) typedValue.asFloat());
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_FLOAT_DEFAULT_VALUE, (Float) defaultValue.asFloat());
                    }
                    break;
                case INT:
                    v.put(PreferenceMetaData.COLUMN_INT_VALUE, (Integer) typedValue.asInt());
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, (Integer) defaultValue.asInt());
                    }
                    break;
                case BOOLEAN:
                    // ContentValues stores booleans as 1 or 0, matching BOOLEAN_LOADER.
                    v.put(PreferenceMetaData.COLUMN_INT_VALUE, (Boolean) typedValue.asBoolean());
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_INT_DEFAULT_VALUE, (Boolean) defaultValue.asBoolean());
                    }
                    break;
                case STRING:
                    v.put(PreferenceMetaData.COLUMN_VALUE, (String) typedValue.asString());
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_DEFAULT_VALUE, (String) defaultValue.asString());
                    }
                    break;
                case STRING_SET:
                    v.put(PreferenceMetaData.COLUMN_STRING_SET_VALUE, serializeStringSet(typedValue.asStringSet(), h.getGson()));
                    if (defaultValue != null) {
                        v.put(PreferenceMetaData.COLUMN_STRING_SET_DEFAULT_VALUE, serializeStringSet((defaultValue.asStringSet()), h.getGson()));
                    }
                    break;
            }

            // Update first; insert a new row when no row was updated.
            int updated = db.update(
                    PreferenceMetaData.TABLE_NAME,
                    v,
                    PreferenceMetaData.COLUMN_PREFERENCE_KEY + " = ?",
                    new String[]{name});
            // If several rows share the key, all are updated and counted as success.
            if (updated > 0) {
                toR = true;
            } else {
                long id = db.insert(PreferenceMetaData.TABLE_NAME, null, v);
                // insert returns -1 on failure, so only a positive row id counts as saved.
                if (id > 0) {
                    toR = true;
                }
            }
        }
        return toR;
    }

    /**
     * Sets the default value for this preference.
     *
     * @param v the value to push into storage
     */
    public void setDefaultValue(TypedValue v) {
        this.defaultValue = v;
    }

    public void setTypedValue(TypedValue typedValue) {
        this.typedValue = typedValue;
    }

    /**
     * Marks whether this value was set by the user.
     *
     * @param userSet true if the user set this value.
     */
    public void setUserOverride(boolean userSet) {
        this.userOverride = userSet;
    }

    public void setValue(TypedValue typedValue) {
        this.typedValue = typedValue;
    }

    @Override
    public String toString() {
        return "PreferenceMetaData{" +
                "name='" + this.name + '\'' +
                ", stringValue='" + this.stringValue + '\'' +
                ", defaultValue='" + this.defaultValue + '\'' +
                ", modified=" + this.modified +
                ", userOverride=" + this.userOverride +
                ", typedValue=" + this.typedValue +
                '}';
    }

    private static class StringSetLoaderFunction implements BiFunction<Cursor, Integer, Set<String>> {
        private final Gson gson;

        @Override
        public Set<String> apply(Cursor c, Integer i) {
            return PreferenceMetaData.parseStringSet(c.getString(i), this.gson);
        }

        StringSetLoaderFunction(Gson g) {
            this.gson = g;
        }
    }

    /**
     * This is to reduce type errors from having to cast values.  Make sure to set the correct
     * type, and include an initialized value to add to the constructor.
     */
    public static class TypedValue<T> {
        /**
         * The type is not checked against the value; the as... methods cast and throw when they
         * disagree.
         */
        public final int type;
        public final T value;

        public TypedValue(@Type int type, T value) {
            this.type = type;
            this.value = value;
        }

        public boolean asBoolean() {
            // Unboxes, so a null value throws NullPointerException.
            return (boolean) this.value;
        }

        public float asFloat() {
            return (float) this.value;
        }

        public int asInt() {
            return (int) this.value;
        }

        public long asLong() {
            return (long) this.value;
        }

        public String asString() {
            return (String) this.value;
        }

        public Set<String> asStringSet() {
            // Unchecked cast; a mistyped element fails only when read.
            return (Set<String>) this.value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PreferenceMetaData.TypedValue<?> that = (PreferenceMetaData.TypedValue<?>) o;
            return this.type == that.type &&
                    this.value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return "TypedValue{" +
                    "type=" + this.type +
                    ", value=" + this.value +
                    '}';
        }
    }
}
