package de.obvetec.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * A message key of a bundle with its arguments, resolved to text only when printed.
 */
public class Message implements Serializable
{
	private final I18n bundle;

	private final String key;

	private final Object[] args;

	Message(I18n bundle, String key, Object[] args)
	{
		this.bundle = bundle;
		this.key = key;
		this.args = args;
	}

	/**
	 * A null locale means the default locale. Without arguments the text is returned as it is
	 * (no MessageFormat), with arguments "{0}", "{1}"... are filled in. A missing key gives the
	 * key itself.
	 */
	public String toString(Locale locale)
	{
		if (locale == null)
			locale = Locale.getDefault();
		String text = bundle.getText(key, locale);
		if (text == null)
			return key;
		if (args == null || args.length == 0)
			return text;
		return new MessageFormat(text, locale).format(args);
	}

	@Override
	public String toString()
	{
		return toString(null);
	}
}
