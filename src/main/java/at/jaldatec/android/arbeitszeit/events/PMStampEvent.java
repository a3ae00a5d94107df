package at.jaldatec.android.arbeitszeit.events;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;

/**
 * Event to be fired when something is stamped.
 */
public class PMStampEvent
{
    /**
     * ID of the time or job config to stamp; the constructor leaves it null, so senders must set
     * it.
     */
    public String stampID;
    public PMDataProvider.EntryType type;
    public PMStampEvent(PMDataProvider.EntryType eType) {this.type = eType;}

}
