/*
 * Reads the SDK version and variant from a properties file in the app's assets, once, in the
 * constructor. If the file cannot be opened or read, the properties stay empty and every getter
 * returns its fallback.
 */
package com.norvavo.android.common;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provides information about client version and name based on 'properties' file in application
 * assets folder
 */
public class SdkProperties {

    private final static String FILE_NAME = "applause.properties";

    private final static String VERSION_KEY = "version";
    private final static String VARIANT_KEY = "variant";

    private final Properties properties = new Properties();

    @Inject
    public SdkProperties(AssetManager assetManager) {
        // Any IOException, such as a missing asset, is swallowed, so the getters then use their
        // defaults.
        try {
            InputStream in = assetManager.open(FILE_NAME);
            if (in != null) {
                try {
                    properties.load(in);
                } finally {
                    // The finally block closes the stream even when load fails.
                    in.close();
                }
            }
        } catch (IOException ignore) {
            // ignore exception if property cannot be loaded
        }
    }

    /**
     * A missing key gives "-1", which parses to -1.
     */
    public int getVersionNumber() {
        String version = properties.getProperty(VERSION_KEY, "-1");
        return parseVersion(version);
    }

    public String getVersionName() {
        String version = properties.getProperty(VERSION_KEY);
        // Both a missing key and an empty value return the fixed "Unknown applause version" text.
        if (TextUtils.isEmpty(version)) {
            return "Unknown applause version";
        }
        return getVersionName(version);
    }

    public String getVariant() {
        // Returns "QA" when the file has no variant key.
        return properties.getProperty(VARIANT_KEY, "QA");
    }

    int parseVersion(String version) {
        // Drops the dots and the "-SNAPSHOT" suffix, so "1.2.3-SNAPSHOT" becomes 123.
        String cleanVersion = version.replace(".", "").replace("-SNAPSHOT", "");
        return Integer.parseInt(cleanVersion);
    }

    String getVersionName(String version) {
        return String.format("Applause client library for Android v%s",
                        version);
    }
}
