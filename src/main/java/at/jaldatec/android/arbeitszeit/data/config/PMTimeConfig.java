/*
 * ORMLite table of named time categories keyed by a supplied string timeID; time entries point to
 * one through a foreign field.
 */
package at.jaldatec.android.arbeitszeit.data.config;

import com.j256.ormlite.field.DatabaseField;

public class PMTimeConfig
{
    @DatabaseField(canBeNull = false, index = true, id = true)
    public String timeID;

    @DatabaseField(canBeNull = false, index = true)
    public String timeName;

    @DatabaseField(canBeNull = true)
    public String timeDesc;

    /**
     * Equality and hash depend on timeID alone, with two null IDs equal, so the name and
     * description may differ between equal objects.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PMTimeConfig that = (PMTimeConfig) o;

        if (timeID != null ? !timeID.equals(that.timeID) : that.timeID != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return timeID != null ? timeID.hashCode() : 0;
    }
}
