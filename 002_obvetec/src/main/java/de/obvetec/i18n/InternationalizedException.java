package de.obvetec.i18n;

import java.util.Locale;

/**
 * Checked exception whose message is a {@link Message}, printed in the reader's locale.
 */
public class InternationalizedException extends Exception
{
	private final Message message;

	public InternationalizedException(Message message)
	{
		this.message = message;
	}

	public Message getI18nMessage()
	{
		return message;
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
