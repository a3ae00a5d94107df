/*
 * ORMLite entity for one stamped job. It holds the job's times, locations, comment and sync flag,
 * plus links to the owning time entry and to the job config.
 */
package at.jaldatec.android.arbeitszeit.data;

import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A job stamped while a time entry is running; it belongs to that time entry and uses the
 * PMTimeEntry states.
 */
@DatabaseTable(tableName = "pmjobentry")
public class PMJobEntry
{
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String userID;

    @DatabaseField
    public Date startDate;

    @DatabaseField
    public Date endDate;

    /**
     * With version = true, ORMLite sets this date on each update and adds it to the update's WHERE
     * clause, so an update against a row changed meanwhile does not apply.
     */
    @DatabaseField(version = true)
    public Date modificationDate;

    @DatabaseField(canBeNull = false)
    public Boolean isSynched = false;

    @DatabaseField
    public String startLocation;

    @DatabaseField
    public String endLocation;

    @DatabaseField
    public String comment;

    @DatabaseField
    public PMTimeEntry.State state = PMTimeEntry.State.NONE;

    /**
     * Without auto refresh, only the time entry's id is loaded, and its other fields stay empty
     * until refreshed.
     */
    @DatabaseField(foreign = true)
    public PMTimeEntry timeEntry;

    /**
     * foreignAutoRefresh loads the whole job config each time an entry is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public PMJobConfig configEntry;
}
