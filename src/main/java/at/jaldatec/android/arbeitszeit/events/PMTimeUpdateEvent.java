package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when the current time changed and elapsed times have to be refreshed
 */
public class PMTimeUpdateEvent
{
}
