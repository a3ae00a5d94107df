/*
 * Flat upload record for one job entry, with times already formatted as strings.
 */
package at.jaldatec.android.arbeitszeit.data.config;

public class PMSendJobConfig
{
    public String timeID;
    public String userID;
    public String startTime;
    public String endTime;
    public String comment;
    public String startLocation;
    public String endLocation;
}
