/*
 * Plain holder for a configuration supplied by the server: settings such as admin PIN, upload
 * endpoint and fetch interval, plus the time, job, static-job and break definitions.
 */
package at.jaldatec.android.arbeitszeit.data.config;

import java.util.Collection;
import java.util.Date;

public class PMApiConfig
{
    public int version;
    public Date generated;
    public String adminPIN;
    public String off_time_reminder_hour;
    public String pdf_url;
    public String upload_api;
    public String sync_time;
    public long api_fetch_interval;
    public Collection<PMTimeConfig> times;
    public Collection<PMJobConfig> jobs;
    public Collection<PMJobConfig> static_jobs;
    public Collection<PMJobConfig> breaks;
}
