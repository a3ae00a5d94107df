package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when a successful synchronisation is done
 */
public class PMSyncDoneEvent
{
}
