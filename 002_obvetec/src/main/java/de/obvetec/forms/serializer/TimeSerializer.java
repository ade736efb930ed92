/*
 * Formats times of day with the MEDIUM style of the serializer's locale and parses them with the
 * LONG style, both through DateFormatter.
 */
package de.obvetec.forms.serializer;

import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class TimeSerializer extends Serializer<Date>
{
	@Override
	protected String serializeValue(Date componentValue)
	{
		return DateFormatter.formatTime(DateFormat.MEDIUM, getLocale(),componentValue);
	}

	@Override
	protected Date deserializeValue(String value) throws ParseException
	{
		// Input that Strings.isWhite accepts gives null before any parsing.
		if (Strings.isWhite(value)) {
			return null;
		}
		return DateFormatter.parseTimeFormats(DateFormat.LONG, getLocale(), value);
	}
}
