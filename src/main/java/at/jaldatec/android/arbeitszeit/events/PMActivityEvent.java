package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when activities belonging to different fragments are started so the others finish theirs
 */
public class PMActivityEvent
{
    /**
     * True when an activity was started, false otherwise; defaults to false.
     */
    public boolean activityStarted =false;
    public PMActivityEvent (boolean activityStarted)
    {
        this.activityStarted = activityStarted;
    }
}
