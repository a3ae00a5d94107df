package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired when the scan button is pressed
 */
public class PMScanPressedEvent
{
}
