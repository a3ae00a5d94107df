/*
 * Checked exception type that carries no fields or message of its own.
 */
package at.jaldatec.android.arbeitszeit.data.exceptions;

public class PMCryptException extends Exception
{
}
