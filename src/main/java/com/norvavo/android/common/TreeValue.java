package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A TreeValue represents an Object associated to a name.
 */
final class TreeValue extends TreeItem {

    public static final Parcelable.Creator<TreeValue> CREATOR = new Parcelable.Creator<TreeValue>() {
        public TreeValue createFromParcel(Parcel source) {
            return new TreeValue(source);
        }

        public TreeValue[] newArray(int size) {
            return new TreeValue[size];
        }
    };

    /**
     * Stored value. Can be null.
     */
    Object value = null;

    /**
     * Deserializes a TreeValue from a Parcel.
     * @param src  the source Parcel
     */
    public TreeValue(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Constructs a TreeValue with the given name
     * and associated to the given value.
     *
     * @param name  the name of the value
     * @param value  the value of the item. Can be null
     */
    public TreeValue(String name, Object value) {
        super(name);
        this.value = value;
    }

    /**
     * Returns the value associated to this TreeValue. Can be null.
     * @return the value stored inside this TreeValue, can be null
     */
    public Object getValue() {
        return value;
    }

    /**
     * Converts the value into a JSON String, if the given value is an array or a Collection,
     * each element is converted the same way.
     */
    @Override
    public String toJSON() {
        // The name is written without escaping, unlike string values, so a quote or backslash in a
        // name yields invalid JSON.
        String s = "\"" + name + "\": ";
        return s + valueToJSON(value, false);
    }

    /**
     * Converts the value into a minified JSON String,
     * if the given value is an array or a Collection,
     * each element is converted the same way.
     */
    @Override
    public String toMinifiedJSON() {
        String s = "\"" + name + "\":";
        return s + valueToJSON(value, true);
    }

    private String valueToJSON(Object value, boolean minified) {
        String val;
        if (value == null) {
            val = "null";
        } else if (value instanceof String) {
            String text = value.toString();
            // Backslashes are escaped first; doing it after the quote step would double the
            // backslashes just added for quotes.
            text = text.replace("\\", "\\\\");
            text = text.replace("\"", "\\\"");
            // Backslash, quote and newline have short escapes; other control characters such as
            // tabs are written as \\u escapes.
            text = text.replace("\n", "\\n");
            StringBuilder escaped = new StringBuilder();
            for (char c : text.toCharArray()) {
                escaped.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            val = "\"" + escaped + "\"";
        } else if (value.getClass().isArray() || value instanceof Collection) {
            Collection<?> col;
            if (value.getClass().isArray()) {
                col = new ArrayList<Object>();
                // Array.get reads object arrays and boxes the elements of primitive arrays such
                // as int[].
                int length = Array.getLength(value);
                for (int i = 0; i < length; ++i) {
                    ((Collection<Object>) col).add(Array.get(value, i));
                }
            } else {
                col = (Collection<?>) value;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (!minified) {
                sb.append("\n");
            }
            Iterator<?> it = col.iterator();
            // The iterator is advanced in step with a size count, so the collection must not
            // change size while it is converted.
            for (int i = 0; i < col.size(); ++i) {
                Object o = it.next();
                sb.append(valueToJSON(o, minified));
                if (i + 1 < col.size()) {
                    sb.append(",");
                }
                if (!minified) {
                    sb.append("\n");
                }
            }
            sb.append("]");
            val = sb.toString();
        } else if (value instanceof Tree) {
            Tree tree = (Tree) value;
            if (minified) {
                val = tree.toMinifiedJSON();
            } else {
                val = tree.toJSON();
            }
        } else {
            // Numbers and booleans rely on toString() to give valid JSON; any other object is
            // inserted unquoted as whatever its toString() returns.
            val = value.toString();
            if (minified) {
                val = val.trim();
            }
        }
        return val;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeValue only supports types Parcel knows; other value types throw at write time.
        dest.writeValue(this.value);
    }

    /**
     * Initializes each member of this TreeValue from a given Parcel.
     * This is required to implement Parcelable and is called automatically
     * by the parcelization framework.
     * @param src  the source Parcel
     */
    public void readFromParcel(Parcel src) {
        this.name = src.readString();
        this.value = src.readValue(TreeValue.class.getClassLoader());
    }
}
