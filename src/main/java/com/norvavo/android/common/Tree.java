package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a hierarchical set of items containing values.
 * It enables searching through the set and provides serialization methods.
 * <pre>
 * It supports the concept of paths and branches described as follow:
 *
 * Tree
 *   |
 *   + --- Branch 1
 *   |         |
 *   |         + --- Branch 2
 *   |                   |
 *   |                   + --- Value 1
 *   |
 *   + --- Value 2
 *
 * Branch 2 would be identified by Branch 1/Branch 2.
 * "Value 1" would be identified by Branch 1/Branch 2/Value 1.
 * "Value 2" would be identified by Value 2.
 *
 * Example:
 *
 * {
 *     "someValue": true,
 *     "branch1": {
 *         "branch1Value": "foo",
 *         "branch2": {
 *             "someOtherValue": "bar"
 *         }
 *     }
 * }
 *
 * "someValue" is identified by "someValue"
 * "branch1Value" is identified by "branch1/branch1Value"
 * "someOtherValue" is identified by "branch1/branch2/someOtherValue"
 *
 * </pre>
 */
public final class Tree implements android.os.Parcelable {

    /**
     * Separator for paths.
     */
    public static final String PATH_SEPARATOR = "/";

    private static final String TAG = Tree.class.getName();

    public static final Parcelable.Creator<Tree> CREATOR = new Parcelable.Creator<Tree>() {
        public Tree createFromParcel(Parcel source) {
            return new Tree(source);
        }

        public Tree[] newArray(int size) {
            return new Tree[size];
        }
    };

    private final List<TreeItem> items = new ArrayList<TreeItem>();

    /**
     * Constructs an empty Tree.
     */
    public Tree() {
    }

    /**
     * Deserializes a Tree from a Parcel.
     * @param src  the source Parcel
     */
    public Tree(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Returns all items present inside the top level of this Tree, items can be values and/or
     * branches.
     * @return all items present inside the top level of this Tree
     */
    public List<TreeItem> getItems() {
        return items;
    }

    /**
     * Constructs a new Tree from a JSONObject.
     * This method supports nested dictionaries.
     * @param json  the JSONObject to translate to a Tree
     * @return a new Tree representing the content of the given JSONObject
     */
    public static Tree fromJSONObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        Tree res = new Tree();
        try {
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); ++i) {
                    String name = names.getString(i);
                    Object value = json.get(name);
                    if (value instanceof JSONObject) {
                        // A nested object becomes a branch by copying its items under name; names
                        // containing the separator are split, so "a/b" lands in branch a, branch
                        // b.
                        res.attachTree(name, fromJSONObject((JSONObject)value));
                    } else {
                        // Keys containing the separator are likewise split into branches. A key
                        // that names an existing branch makes setValue throw
                        // IllegalArgumentException, which is not caught here.
                        res.setValue(name, value);
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            // Any JSONException makes the whole result null rather than a partial Tree.
            return null;
        }
    }

    /**
     * Constructs a new Tree from a JSON String.
     * This method supports nested dictionaries.
     * @param json  the JSON String to translate to a Tree
     * @return a new Tree representing the content of the given JSON String
     */
    public static Tree fromJSON(String json) {
        Tree tree = null;
        try {
            tree = fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            // empty on purpose, tree will still be null on return
        }
        return tree;
    }

    /**
     * Searches through the given list and returns an item
     * whose identifier is the same as the given name parameter.
     * @param items  the list to search through
     * @param name  the name of the item to search
     * @return the item 'name' or null if not found
     */
    private TreeItem findItem(List<TreeItem> items, String name) {
        if (items == null) {
            throw new IllegalArgumentException();
        }
        for (TreeItem item: items) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Navigates through the Tree and ensure that the given branches exist,
     * and creates them otherwise.
     * @param path  the path to ensure
     * @return the last TreeBranch that was reached, or null if an error occurred
     */
    private TreeBranch ensurePath(String path) {
        // String.split drops trailing empty strings, so "a/b/" yields the same branches as "a/b",
        // but "a//b" yields an empty-named branch between them. An empty path gives one empty
        // segment and so creates a branch named "".
        return ensurePath(path.split(PATH_SEPARATOR));
    }

    /**
     * Navigates through the Tree and ensure that the given branches exist,
     * and creates them otherwise.
     * @param path  the path represented by a list of String, each value being a branch
     * @return the last TreeBranch that was reached, or null if an error occurred
     */
    private TreeBranch ensurePath(String[] path) {
        List<TreeItem> currItems = getItems();
        TreeBranch tb = null;
        // The loop stops at the end of the path; currItems is never null here, so every segment is
        // visited. An existing value with the same name as a segment is replaced by a new branch
        // of that name, so no two items share one name.
        for (int i = 0; i < path.length && currItems != null; ++i) {
            TreeItem ti = findItem(currItems, path[i]);
            if (!(ti instanceof TreeBranch)) {
                currItems.remove(ti);
                ti = new TreeBranch(path[i]);
                currItems.add(ti);
            }
            tb = (TreeBranch) ti;
            currItems = tb.getItems();
        }
        return tb;
    }

    /**
     * Returns the value of a value given its full path.
     * @param path  the full path to the value to retrieve
     * @return the requested value (can be null) or null if not found
     */
    public Object getValue(String path) {
        Object o = null;
        if (path.length() == 0) {
            return o;
        }
        String[] pathArray = path.split(PATH_SEPARATOR);
        if (pathArray.length != 0) {
            List<TreeItem> currItems = getItems();
            // Walks every segment but the last through branches only; a missing item or a value in
            // the middle stops the walk by setting currItems to null, which makes the whole lookup
            // return null.
            for (int i = 0; i + 1 < pathArray.length && currItems != null && !currItems.isEmpty(); ++i) {
                TreeItem ti = findItem(currItems, pathArray[i]);
                // An empty branch also ends the loop early, yet currItems stays non-null, so the
                // final lookup then searches that empty list and finds nothing.
                if (ti == null || !(ti instanceof TreeBranch)) {
                    currItems = null;
                } else {
                    TreeBranch tb = (TreeBranch) ti;
                    currItems = tb.getItems();
                }
            }
            if (currItems != null) {
                TreeItem ti = findItem(currItems, pathArray[pathArray.length - 1]);
                // A null result is ambiguous: the path may be missing, may name a branch, or may
                // hold a stored null.
                if (ti instanceof TreeValue) {
                    o = ((TreeValue) ti).getValue();
                }
            }
        }
        return o;
    }

    /**
     * Sets the value of a specific item given its full path.
     * An existing value at that path is overwritten; if the path leads to an existing branch,
     * an IllegalArgumentException is thrown.
     * If any of the branches described in the path don't exist, the function creates them.
     * @param path  the full path of the item to locate
     * @param value  the new value to apply
     */
    public void setValue(String path, Object value) {
        if (path.length() == 0) {
            throw new IllegalArgumentException("Empty path.");
        }
        String[] pathArray = path.split(PATH_SEPARATOR);
        // Reached for a path made only of separators, such as "/", because split removes all the
        // trailing empty strings and leaves an empty array.
        if (pathArray.length == 0) {
            throw new IllegalArgumentException("Invalid path.");
        }
        List<TreeItem> currItems;
        if (pathArray.length > 1) {
            // Get all branches of the path
            String[] branchesArray = new String[pathArray.length - 1];
            System.arraycopy(pathArray, 0, branchesArray, 0, branchesArray.length);
            // ensurePath returns non-null whenever it gets at least one segment, which holds here
            // since pathArray has more than one element.
            TreeBranch tb = ensurePath(branchesArray);
            // Set the value
            currItems = tb.getItems();
        } else {
            currItems = getItems();
        }

        if (currItems != null) {
            String name = pathArray[pathArray.length - 1];
            TreeItem ti = null;
            // Look for an existing item on that spot
            try {
                // findItem only throws on a null list, which currItems cannot be here.
                ti = findItem(currItems, name);
            } catch (Exception e) { /* empty */ }
            if (ti != null) {
                if (ti instanceof TreeValue) {
                    ((TreeValue)ti).value = value;
                } else {
                    throw new IllegalArgumentException("Path leads to branch instead of value.");
                }
            } else {
                currItems.add(
                        new TreeValue(name, value));
            }
        }
    }

    /**
     * Attaches an entire Tree to this tree, all items of the given tree will be inserted into
     * this Tree without any checks. This method does not validate that the given path is valid.
     *
     * @param path  the path where the given Tree should be inserted
     * @param tree  the Tree to attach
     */
    public void attachTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        // ensurePath with a non-empty path always returns a branch, so the top level is used only
        // if a branch cannot be reached. The items are shared with the given tree, not copied, so
        // later changes to one show in the other.
        List<TreeItem> items = (tb == null ? getItems() : tb.getItems());
        items.addAll(tree.getItems());
    }

    /**
     * Removes all items from a branch path and inserts the given Tree on that specific path.
     * @param path  the path of the branch to replace with the given Tree's items
     * @param tree  the Tree to replace at the given path
     */
    public void replaceTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        List<TreeItem> items = (tb == null ? getItems() : tb.getItems());
        // The branch keeps its place but loses all its items, including values not present in the
        // new tree.
        items.clear();
        items.addAll(tree.getItems());
    }

    /**
     * Converts a tree structure into a flat Map where each value's key is its fully qualified path.
     * @return a non hierarchical representation of this Tree
     */
    public Map<String, Object> toFlat() {
        Map<String, Object> res = new HashMap<String, Object>();
        // Depth-first walk with an explicit stack; each pushed key is the full path, so a value
        // "v" inside branch "b" becomes the key "b/v". Items sharing a path overwrite each other,
        // and the last one popped wins.
        Stack<Pair<String, TreeItem> > s = new Stack<Pair<String, TreeItem> >();
        for (TreeItem ti: items) {
            s.push(Pair.create(ti.getName(), ti));
        }
        while (!s.empty()) {
            Pair<String, TreeItem> p = s.pop();
            if (p.second instanceof TreeValue) {
                res.put(p.first, ((TreeValue) p.second).getValue());
            } else {
                TreeBranch tb = (TreeBranch) p.second;
                for (TreeItem ti: tb.getItems()) {
                    s.push(Pair.create(p.first + Tree.PATH_SEPARATOR + ti.getName(), ti));
                }
            }
        }
        return res;
    }

    /**
     * Converts this tree into a JSON String with every item separated by a new line character,
     * and by a comma followed by a new line character if there are more than one item.
     * @return a well formatted JSON String
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Commas go only between items, so an empty tree gives "{}" and one item gives "{item\n}".
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toJSON());
            if (i + 1 < items.size()) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Converts this tree into a JSON String with every item separated only by a comma,
     * there is no new line characters.
     * @return a minified JSON String
     */
    public String toMinifiedJSON() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toMinifiedJSON());
            if (i + 1 < items.size()) {
                sb.append(",");
            }
        }
        sb.append("}");

        return sb.toString();
    }

    @Override
    public String toString() {
        return toJSON();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Items are written with writeList, which uses each item's own Parcelable form; the read
        // side must stay in the same format.
        dest.writeList(items);
    }

    /**
     * Initializes each member of this Tree from a given Parcel.
     * This is required to implement Parcelable and is called automatically
     * by the parcelization framework.
     * @param src  the source Parcel
     */
    public void readFromParcel(Parcel src) {
        // The library's class loader is passed, so the item classes are found outside the
        // framework too. Items are appended to the existing list, not replacing it.
        src.readList(items, Tree.class.getClassLoader());
    }
}
