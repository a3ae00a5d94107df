package com.norvavo.android.common;

/**
 * A TreeItem can represent two things:
 * a. A value associated to a name (TreeValue).
 * b. A list of items contained into a branch (TreeBranch).
 *
 * A TreeItem can then only represent one thing at a time.
 */
abstract class TreeItem implements android.os.Parcelable {

    /**
     * Name of the item.
     */
    protected String name = null;

    /**
     * Constructs an empty TreeItem.
     */
    protected TreeItem() {
    }

    /**
     * Constructs an TreeItem with the given name.
     * @param name  the name of the item
     */
    public TreeItem(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this TreeItem.
     * @return the name of this TreeItem
     */
    public String getName() {
        return name;
    }

    /**
     * Converts this TreeItem into a well formatted JSON String, this
     * does not end with a comma or new line character.
     * @return the content of this TreeItem as a JSON String
     */
    public abstract String toJSON();

    /**
     * Converts this TreeItem into a minified JSON String, this
     * does not end with a comma.
     * @return the content of this TreeItem as a minified JSON String
     */
    public abstract String toMinifiedJSON();
}
