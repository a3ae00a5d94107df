package com.norvavo.android.common;

import com.norvavo.android.Applause;
import com.norvavo.android.config.Configuration;

/**
 * Fluent builder that gathers initialization parameters; each setter returns the builder so calls
 * can be chained before build().
 */
public interface IBuilder {

    /**
     * Sets an Applause API key, which is unique for an application.
     * 
     * @param key a unique API key of a tested application
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withAPIKey(String key);

    /**
     * Alternative method of passing API key via resource.
     * 
     * @param resKey API key resource entry
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withAPIKey(int resKey);

    /**
     * Build a configuration using provided parameters and resources.
     * 
     * @return a Configuration object containing initialization parameters
     */
    Configuration build();

    /**
     * Enables or disables the uTest-related features of the reporter.
     * 
     * @param utestEnabled true enables uTest-related features of the reporter or false
     *            disables them
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withUTestEnabled(boolean utestEnabled);

    /**
     * Sets the target Applause server address.
     * 
     * @param serverURL the URL of the target Applause server
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withServerURL(String serverURL);

    /**
     * Sets the default user name to be shown on generated bug reports.
     * 
     * @param user a username
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withDefaultUser(String user);

    /**
     * Sets the work mode of operation
     * 
     * @param mode the work mode of operation
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withMode(Applause.Mode mode);

    /**
     * Determines if reporting on shake should be enabled.
     * 
     * @param enable the flag
     * @return the reference to the Builder, to allow method chaining
     */
    IBuilder withReportOnShakeEnabled(boolean enable);

}
