package com.norvavo.android.logic;

/**
 * Outcome of an /identify request; only OK and OFFLINE let the SDK keep running.
 */
public enum IdentifyResult {
    /**
     * Application key and other data provided to /identify seem to be valid.
     */
    OK,
    /**
     * Application key sent to /identify endpoint is not a proper one (wrong application).
     */
    WRONG_APPLICATION,
    /**
     * Unknown/invalid mode supplied to /identify.
     */
    WRONG_MODE,
    /**
     * Library version sent to /identify does not seem to be correct.
     */
    WRONG_LIBRARY,
    /**
     * No valid response to /identify could be obtained (network problems or an error on the backend side).
     * The application key is then treated as valid.
     */
    OFFLINE;

    /**
     * Returns true if some further actions are allowed (proper application) or false if the SDK must be disabled.
     */
    public boolean isOK() {
        // OFFLINE counts as OK, so a network failure never disables the SDK.
        return this == IdentifyResult.OK || this == OFFLINE;
    }
}
