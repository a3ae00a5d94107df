package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when the search button is pressed
 */
public class PMSearchPressedEvent
{
}
