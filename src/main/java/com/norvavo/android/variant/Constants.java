package com.norvavo.android.variant;

/**
 * Build-wide constants.
 */
public final class Constants {

    /**
     * Size, in characters, at which a QA message packet is closed and a new one started.
     */
    public static final int MAX_MESSAGES_SIZE = 100 * 1024;

    /**
     * No instances. MAX_MESSAGES_SIZE is 100 * 1024 = 102400 characters.
     */
    private Constants() {
    }
}
