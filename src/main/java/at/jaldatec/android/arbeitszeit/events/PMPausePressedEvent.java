package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when the pause button is pressed
 */
public class PMPausePressedEvent
{
}
