package at.jaldatec.android.arbeitszeit.data;

/**
 * Current stamping state, posted on the bus by the data provider: the open time entry and the
 * open job entry, each null when nothing is running.
 */
public class PMState
{
    /**
     * Subscribers must handle null in either field.
     */
    public PMTimeEntry currentTime;
    public PMJobEntry currentJob;
}
