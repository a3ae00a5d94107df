package at.jaldatec.android.arbeitszeit.data.exceptions;

/**
 * Exception to be thrown when off time is started twice
 */
public class PMWrongOfftimeException extends Exception
{
}
