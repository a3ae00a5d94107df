package at.jaldatec.android.arbeitszeit.data.exceptions;

/**
 * Exception to be thrown, when a time is queried by ID and not found
 */
public class PMTimeNotFoundException extends Exception
{
}
