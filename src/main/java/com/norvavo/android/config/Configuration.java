/*
 * Holds the options for starting the library as public mutable fields with these defaults: uTest
 * on, QA mode, report-on-shake on, no default user, and the server URL taken from Variant. Builder
 * fills one instance through chained calls. build returns that same instance rather than a copy,
 * so builder calls made after build still change it.
 */
package com.norvavo.android.config;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.Applause;
import com.norvavo.android.common.IBuilder;
import com.norvavo.android.variant.Variant;

public class Configuration {

    public boolean withUTest = true;
    public String apiKey = "BAD_API_KEY";
    public Applause.Mode mode = Applause.Mode.QA;
    public boolean reportOnShakeEnabled = true;
    public String defaultUser = null;
    public String serverURL = Variant.serverUrl;

    public Configuration() {
    }

    /**
     * An empty or null key is ignored, which leaves apiKey at its initial value.
     */
    public Configuration(String apiKey) {
        if (!TextUtils.isEmpty(apiKey)) {
            this.apiKey = apiKey;
        }
    }

    /**
     * Unlike the single-key constructor, this one stores every argument as given, including null
     * or empty values.
     */
    public Configuration(boolean withUTest, String apiKey, Applause.Mode mode, boolean reportOnShakeEnabled, String defaultUser, String serverURL) {
        this.withUTest = withUTest;
        this.apiKey = apiKey;
        this.mode = mode;
        this.reportOnShakeEnabled = reportOnShakeEnabled;
        this.defaultUser = defaultUser;
        this.serverURL = serverURL;
    }

    public static class Builder implements IBuilder {

        Context context;
        Configuration conf;

        /**
         * The context is kept only to resolve resource IDs in withAPIKey(int).
         */
        public Builder(Context context) {
            this.context = context;
            conf = new Configuration();
        }

        @Override
        public Configuration build() {
            return conf;
        }

        @Override
        public IBuilder withUTestEnabled(boolean enabled) {
            conf.withUTest = enabled;
            return this;
        }

        @Override
        public IBuilder withAPIKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }

        /**
         * Treats the int as a string resource ID and resolves it through the builder's context.
         */
        @Override
        public IBuilder withAPIKey(int apiKey) {
            conf.apiKey = context.getString(apiKey);
            return this;
        }

        @Override
        public IBuilder withMode(Applause.Mode mode) {
            conf.mode = mode;
            return this;
        }

        @Override
        public IBuilder withReportOnShakeEnabled(boolean enabled) {
            conf.reportOnShakeEnabled = enabled;
            return this;
        }

        @Override
        public IBuilder withDefaultUser(String defaultUser) {
            conf.defaultUser = defaultUser;
            return this;
        }

        @Override
        public IBuilder withServerURL(String serverURL) {
            conf.serverURL = serverURL;
            return this;
        }
    }
}
