/*
 * Formats dates with the SHORT style of the serializer's locale and parses them with the MEDIUM
 * style, both through DateFormatter.
 */
package de.obvetec.forms.serializer;

import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateSerializer extends Serializer<Date>
{

	@Override
	protected String serializeValue(Date componentValue)
	{
		return DateFormatter.formatDate(DateFormat.SHORT,getLocale(), componentValue);
	}

	@Override
	protected Date deserializeValue(String value) throws ParseException
	{
		// Input that Strings.isWhite accepts gives a null date instead of reaching the parser.
		if (Strings.isWhite(value)) {
			return null;
		}
		return DateFormatter.parseDateFormats(DateFormat.MEDIUM,getLocale(), value);
	}

}
