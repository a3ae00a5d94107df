/*
 * ORMLite-mapped record of one working-time span for a user, linked to its time configuration and
 * to the job entries recorded under it. The sync code uploads the CLOSED, unsynced ones and then
 * sets isSynched.
 */
package at.jaldatec.android.arbeitszeit.data;

import at.jaldatec.android.arbeitszeit.data.config.PMTimeConfig;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

@SuppressWarnings("ALL")
public class PMTimeEntry
{
    public enum State
    {
        NONE,
        OPEN,
        CLOSED,
        DELETED
    }

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String userID;

    @DatabaseField
    public Date startDate;

    @DatabaseField
    public Date endDate;

    @DatabaseField(version = true)
    public Date modificationDate;

    /**
     * New entries start unsynced; it is set true only after the server answers "OK".
     */
    @DatabaseField(canBeNull = false)
    public Boolean isSynched = false;

    @DatabaseField
    public String startLocation;

    @DatabaseField
    public String endLocation;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public PMTimeConfig configEntry;

    @DatabaseField
    public State state = State.NONE;

    @ForeignCollectionField(orderColumnName = "startDate", orderAscending = false)
    public ForeignCollection<PMJobEntry> jobs;
}
