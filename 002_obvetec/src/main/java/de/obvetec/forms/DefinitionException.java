package de.obvetec.forms;

/**
 * Checked exception for an invalid or unreadable form definition.
 */
public class DefinitionException extends Exception
{
	public DefinitionException(String message)
	{
		super(message);
	}

	public DefinitionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
