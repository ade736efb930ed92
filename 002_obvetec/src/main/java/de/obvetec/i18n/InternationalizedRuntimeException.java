package de.obvetec.i18n;

import java.util.Locale;

/**
 * Unchecked exception whose message is a {@link Message}, printed in the reader's locale.
 */
public class InternationalizedRuntimeException extends RuntimeException
{
	private final Message message;

	public InternationalizedRuntimeException(Message message)
	{
		this.message = message;
	}

	/**
	 * A null locale gives the default-locale text.
	 */
	public String getMessage(Locale locale)
	{
		return message == null ? null : message.toString(locale);
	}

	@Override
	public String getMessage()
	{
		return getMessage(null);
	}
}
