package com.norvavo.android.variant;

import android.content.Context;

import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.common.Tree;

import java.io.Serializable;

/**
 * A version made of a number and a name, used for both the application and the library.
 * Serializable, because it is written to Parcels with writeValue.
 */
public class Version implements Serializable {

    /**
     * A fixed id lets a Version written with writeValue still be read back after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final, so a Version never changes after construction.
     */
    private final int number;
    private final String name;

    public Version(int number, String name) {
        this.number = number;
        // name is not checked, so a null name prints as "null (12)".
        this.name = name;
    }

    /**
     * Version of the library itself, read from the "version" entry of the applause.properties
     * asset; without it the number is -1 and the name a fixed text.
     */
    public Version(Context context) {
        // The library's version is read from its own assets, not from the package manager.
        SdkProperties properties = new SdkProperties(context.getAssets());
        this.number = properties.getVersionNumber();
        this.name = properties.getVersionName();
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns {"number": int, "name": String}.
     */
    public Tree toTree() {
        Tree tree = new Tree();
        tree.setValue("number", number);
        tree.setValue("name", name);
        return tree;
    }

    @Override
    public String toString() {
        // Version(12, "1.3") prints as "1.3 (12)".
        return name + " (" + number + ")";
    }
}
