package com.norvavo.android.session;

import java.io.Serializable;

/**
 * A test cycle the user reports against. The id -1 with an empty name means the choice was
 * skipped.
 */
public class TestCycle implements Serializable {

    /**
     * Keep unchanged while the fields stay compatible, or stored instances no longer deserialize.
     */
    private static final long serialVersionUID = 1L;

    final int id;
    final String name;

    public TestCycle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
