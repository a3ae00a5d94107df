package at.jaldatec.android.arbeitszeit.events;

/**
 * Raised when stamping was successful
 */
public class PMStampDoneEvent
{
}
