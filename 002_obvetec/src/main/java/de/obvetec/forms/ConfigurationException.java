package de.obvetec.forms;

/**
 * Unchecked exception for a missing or unsuitable engine configuration, e.g. no default connector.
 */
public class ConfigurationException extends RuntimeException
{
	public ConfigurationException(String message)
	{
		super(message);
	}
}
