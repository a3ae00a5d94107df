/*
 * Pairs each preference key name with the boolean used when that key is missing from storage;
 * ClientConfig reads both the name and the value.
 */
package com.norvavo.android.config;

enum Defaults {
    APPLAUSE_DISABLED("APPLAUSE_DISABLED", false),
    CLIENT_LOGGING("CLIENT_LOGGING", true),
    CHECK_EMULATOR("CHECK_EMULATOR", true),
    ANONYMOUS_MODE("ANONYMOUS_MODE", false),
    WITH_UTEST("WITH_UTEST", false);

    private final String name;
    private final Boolean value;

    Defaults(final String name, final Boolean value) {
        this.name = name;
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
