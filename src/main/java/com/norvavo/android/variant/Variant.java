package com.norvavo.android.variant;

/**
 * Build-wide settings shared by the configuration, the conditions and the network layer.
 */
public final class Variant {

    /**
     * Base URL of the reporting server. Default of Configuration.serverURL; Applause.init copies
     * the configured value back here before any request is made.
     */
    public static String serverUrl = "http://127.0.0.1:8090";

    /**
     * The QA library is a pre-production build, so conditions are reported in full detail.
     */
    public static LibraryType type = LibraryType.PreProduction;

    /**
     * No instances. The fields are mutable statics, and the tests overwrite serverUrl before the
     * app is created.
     */
    private Variant() {
    }
}
