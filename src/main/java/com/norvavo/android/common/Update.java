package com.norvavo.android.common;

import com.norvavo.android.variant.Version;

/**
 * This class represents an Update that can be offered to the user.
 */
public class Update {

    /**
     * Version of the update. Can be null.
     */
    Version current_version = null;
    /**
     * Link from which the update can be downloaded. Can be null.
     */
    String update_link = null;
    /**
     * Details of the update. Can be null.
     */
    String changelog = null;
}
