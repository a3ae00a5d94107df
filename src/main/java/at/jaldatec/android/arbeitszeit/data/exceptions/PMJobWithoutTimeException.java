package at.jaldatec.android.arbeitszeit.data.exceptions;

/**
 * Exception to be thrown if a job is tried to be started without having an open time
 */
public class PMJobWithoutTimeException extends Exception
{
}
