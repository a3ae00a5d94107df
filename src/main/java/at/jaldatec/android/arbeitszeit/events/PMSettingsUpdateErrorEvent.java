package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when a configuration update failed
 */
public class PMSettingsUpdateErrorEvent
{
}
