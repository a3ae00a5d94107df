package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when a configuration update successfully ran through
 */
public class PMDataUpdateEvent
{
}
