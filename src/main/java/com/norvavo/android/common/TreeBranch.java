package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A TreeBranch represents a named list of items, values and/or branches.
 */
final class TreeBranch extends TreeItem {

    public static final Parcelable.Creator<TreeBranch> CREATOR = new Parcelable.Creator<TreeBranch>() {
        public TreeBranch createFromParcel(Parcel source) {
            return new TreeBranch(source);
        }

        public TreeBranch[] newArray(int size) {
            return new TreeBranch[size];
        }
    };

    /**
     * Items contained in this branch.
     */
    private final List<TreeItem> items = new ArrayList<TreeItem>();

    /**
     * Deserializes a TreeBranch from a Parcel.
     * @param src  the source Parcel
     */
    public TreeBranch(Parcel src) {
        // items is already an empty list here, because field initializers run before this body.
        readFromParcel(src);
    }

    /**
     * Constructs an empty TreeBranch with the given name.
     * @param name  the name of the branch
     */
    public TreeBranch(String name) {
        super(name);
    }

    /**
     * Returns the items of this branch. The list is live, so changes to it change the branch.
     * @return the items of this branch
     */
    public List<TreeItem> getItems() {
        return items;
    }

    /**
     * Converts the branch into "name": {...}, with its items on separate lines.
     */
    @Override
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"").append(name).append("\": {");
        for (int i = 0; i < items.size(); ++i) {
            sb.append(items.get(i).toJSON());
            // Comma only between items, while each item still ends with a new line: items a and b
            // give "name": {a,\nb\n}.
            if (i + 1 < items.size()) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Converts the branch into "name":{...} without any new line characters.
     */
    @Override
    public String toMinifiedJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"").append(name).append("\":{");
        for (int i = 0; i < items.size(); ++i) {
            sb.append(items.get(i).toMinifiedJSON());
            if (i + 1 < items.size()) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: name, then items.
        dest.writeString(this.name);
        dest.writeList(this.items);
    }

    /**
     * Initializes each member of this TreeBranch from a given Parcel.
     * This is required to implement Parcelable and is called automatically
     * by the parcelization framework.
     * @param src  the source Parcel
     */
    public void readFromParcel(Parcel src) {
        this.name = src.readString();
        // readList appends to items, so a branch that already has items keeps them; items are read
        // with this class's loader.
        src.readList(this.items, TreeBranch.class.getClassLoader());
    }
}
