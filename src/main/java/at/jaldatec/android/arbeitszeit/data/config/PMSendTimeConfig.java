/*
 * Flat upload record for one time entry, with times preformatted as strings.
 */
package at.jaldatec.android.arbeitszeit.data.config;

public class PMSendTimeConfig
{
    public String timeID;
    public String userID;
    public String startTime;
    public String endTime;
    public String startLocation;
    public String endLocation;
}
