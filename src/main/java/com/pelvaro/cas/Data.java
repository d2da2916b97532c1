/*
 * Wraps a single value of one of six kinds, or null, together with a Type tag, so it can cross
 * process boundaries through Parcel and be compared by value. The tag decides how writeToParcel
 * and the Parcel constructor write and read the value, and the two must keep the same order: the
 * tag's int first, then the value in its own form. JSON objects travel as their string form and
 * are parsed back on reading. equals requires the same tag and compares values with valuesEqual,
 * which recurses into JSON objects key by key.
 */
package com.pelvaro.cas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Data implements Parcelable {
    private Object value;
    /**
     * Starts as TYPE_NULL, so a constructor given null, such as Data((String) null), leaves an
     * empty TYPE_NULL instance.
     */
    private Type type = Type.TYPE_NULL;

    Data(Parcel parcel) {
        // fromValue throws IllegalArgumentException for an unknown tag such as 7; TYPE_NULL reads
        // nothing more, matching writeToParcel, which writes only the tag for it.
        this.type = Type.fromValue(parcel.readInt());
        switch (this.type) {
            case TYPE_INTEGER:
                this.value = parcel.readInt();
                break;
            case TYPE_LONG:
                this.value = parcel.readLong();
                break;
            case TYPE_STRING:
                this.value = parcel.readString();
                break;
            case TYPE_FLOAT:
                this.value = parcel.readFloat();
                break;
            case TYPE_DOUBLE:
                this.value = parcel.readDouble();
                break;
            case TYPE_JSON:
                String jsonString = parcel.readString();
                try {
                    this.value = new JSONObject(jsonString);
                } catch (JSONException e) {
                    this.value = null;
                    this.type = Data.Type.TYPE_NULL;
                }
                break;
        }
    }

    public Data(String value) {
        if (value != null) {
            this.value = value;
            type = Type.TYPE_STRING;
        }
    }

    public Data(int value) {
        this.value = value;
        type = Type.TYPE_INTEGER;
    }

    public Data(long value) {
        this.value = value;
        type = Type.TYPE_LONG;
    }

    public Data(JSONObject value) {
        if (value != null) {
            this.value = value;
            type = Type.TYPE_JSON;
        }
    }

    public Data(float value) {
        this.value = value;
        type = Type.TYPE_FLOAT;
    }

    public Data(double value) {
        this.value = value;
        type = Type.TYPE_DOUBLE;
    }

    /**
     * Chooses the tag from the runtime class of a boxed value; any other class, such as Short or
     * Boolean, throws, so callers must convert first.
     */
    public Data(Object value) throws IllegalArgumentException {
        if (value == null) {
            this.value = null;
            type = Type.TYPE_NULL;
        } else if (value instanceof Integer) {
            this.value = value;
            type = Type.TYPE_INTEGER;
        } else if (value instanceof Long) {
            this.value = value;
            type = Type.TYPE_LONG;
        } else if (value instanceof String) {
            this.value = value;
            type = Type.TYPE_STRING;
        } else if (value instanceof Float) {
            this.value = value;
            type = Type.TYPE_FLOAT;
        } else if (value instanceof Double) {
            this.value = value;
            type = Type.TYPE_DOUBLE;
        } else if (value instanceof JSONObject) {
            this.value = value;
            type = Type.TYPE_JSON;
        } else {
            throw new IllegalArgumentException("Not a supported data");
        }
    }

    public Object getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    /**
     * Two nulls are equal and one null is not. Values must share the same boxed class to be equal,
     * so Integer 1 and Long 1 differ; two JSON objects go on to jsonObjectsEqual.
     */
    static boolean valuesEqual(Object mine, Object other) {
        if (mine == null && other == null) {
            return true;
        }
        if (mine == null || other == null) {
            return false;
        }

        if ((mine instanceof String && other instanceof String) ||
                (mine instanceof Integer && other instanceof Integer) ||
                (mine instanceof Long && other instanceof Long) ||
                (mine instanceof Float && other instanceof Float) ||
                (mine instanceof Double && other instanceof Double))
            return mine.equals(other);
        if (mine instanceof JSONObject && other instanceof JSONObject)
            return jsonObjectsEqual((JSONObject) mine, (JSONObject) other);
        else
            return false;
    }

    static boolean jsonObjectsEqual(JSONObject mine, JSONObject other) {
        if (mine == null && other == null) {
            return true;
        }
        if (mine == null) {
            return false;
        }
        if (other == null) {
            return false;
        }
        // Equal lengths plus every key of mine matching in other means both hold the same key set,
        // so other's keys need no second pass; nested objects recurse through valuesEqual.
        if (mine.length() != other.length()) {
            return false;
        }
        boolean equal = true;
        Iterator keyItr = mine.keys();
        while (keyItr.hasNext()) {
            String key = (String) keyItr.next();
            try {
                if (valuesEqual(mine.get(key), other.get(key))) {
                    continue;
                }
            } catch (JSONException ex) {
                // a key missing from the other object counts as a difference
            }
            equal = false;
            break;
        }
        return equal;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        // instanceof is false for null, so null and any non-Data object give false.
        if (other instanceof Data) {
            Data data = (Data) other;
            result = (type == data.getType() && valuesEqual(value, data.getValue()));
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The casts below unbox the stored boxed value, so the tag must match the value's class;
        // the constructors set both together to keep that true.
        dest.writeInt(type.getVal());
        switch (type) {
            case TYPE_INTEGER:
                dest.writeInt((int) value);
                break;
            case TYPE_LONG:
                dest.writeLong((long) value);
                break;
            case TYPE_STRING:
                dest.writeString((String) value);
                break;
            case TYPE_FLOAT:
                dest.writeFloat((float) value);
                break;
            case TYPE_DOUBLE:
                dest.writeDouble((double) value);
                break;
            case TYPE_JSON:
                dest.writeString(value.toString());
                break;
        }
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel parcel) {
            return new Data(parcel);
        }

        @Override
        public Data[] newArray(int i) {
            return new Data[i];
        }
    };

    public enum Type {
        TYPE_NULL(0),
        TYPE_INTEGER(1),
        TYPE_LONG(2),
        TYPE_STRING(3),
        TYPE_FLOAT(4),
        TYPE_DOUBLE(5),
        TYPE_JSON(6);

        private int mVal;

        Type(int val) {
            this.mVal = val;
        }

        /**
         * Maps the ints written by writeToParcel back to constants, so these cases must stay in
         * step with the number given to each constant.
         */
        static Type fromValue(int value) {
            switch (value) {
                case 0:
                    return TYPE_NULL;
                case 1:
                    return TYPE_INTEGER;
                case 2:
                    return TYPE_LONG;
                case 3:
                    return TYPE_STRING;
                case 4:
                    return TYPE_FLOAT;
                case 5:
                    return TYPE_DOUBLE;
                case 6:
                    return TYPE_JSON;
                default:
                    throw new IllegalArgumentException("Type not defined, val : " + value);
            }
        }

        public int getVal() {
            return mVal;
        }
    }
}
