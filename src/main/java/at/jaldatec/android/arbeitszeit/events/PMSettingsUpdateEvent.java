package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when a configuration is updated
 */
public class PMSettingsUpdateEvent
{
}
