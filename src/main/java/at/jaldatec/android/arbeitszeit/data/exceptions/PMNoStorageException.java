package at.jaldatec.android.arbeitszeit.data.exceptions;

/**
 * Exception thrown when no storage medium is available
 */
public class PMNoStorageException extends Exception
{
}
