/*
 * ORMLite table of job definitions keyed by a supplied string jobID, with optional contact,
 * description and setup fields and a JobType.
 */
package at.jaldatec.android.arbeitszeit.data.config;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class PMJobConfig
{
    /**
     * id = true means the key comes from the data rather than being generated; equals and hashCode
     * compare only this field.
     */
    @DatabaseField(canBeNull = false, index = true, id = true)
    public String jobID;

    @DatabaseField(canBeNull = true, index = true)
    public String jobName;

    @DatabaseField(canBeNull = true)
    public String jobPhone;

    @DatabaseField(canBeNull = true)
    public String jobEmail;

    @DatabaseField(canBeNull = true)
    public String jobAddress;

    @DatabaseField(canBeNull = true)
    public String jobDesc;

    @DatabaseField(canBeNull = false)
    public JobType jobType = JobType.JOB; //job/generic/pause

    @DatabaseField(canBeNull = true, index = true)
    public String jobSearchID;

    @DatabaseField(canBeNull = true)
    public String jobSetupType;

    @DatabaseField(canBeNull = true)
    public Date jobSetupDate;



    public enum JobType
    {
        JOB,
        GENERIC,
        PAUSE
    }

    /**
     * Two configs are equal when their jobIDs match, with two null IDs counting as equal; every
     * other field is ignored, so an updated copy of a job equals the old one.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PMJobConfig that = (PMJobConfig) o;

        if (jobID != null ? !jobID.equals(that.jobID) : that.jobID != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return jobID != null ? jobID.hashCode() : 0;
    }
}
