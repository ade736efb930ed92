/*
 * Formats date-times with the MEDIUM style of the serializer's locale and reads them back,
 * accepting a duration string as a second input form when date parsing fails.
 */
package de.obvetec.forms.serializer;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateTimeSerializer extends Serializer<Date>
{
	private static final Logger logger = Logger.getLogger(DateTimeSerializer.class);
	
	@Override
	protected String serializeValue(Date componentValue)
	{
		return DateFormatter.format(DateFormat.MEDIUM,getLocale(), componentValue);
	}

	@Override
	protected Date deserializeValue(String value) throws ParseException
	{
		// Input that Strings.isWhite accepts maps to null before any parsing.
		if (Strings.isWhite(value)) {
			return null;
		}
		try {
			return DateFormatter.parse(DateFormat.MEDIUM, getLocale(), value);
		}
		catch (ParseException pe) {
			// fall back to a duration relative to now
			try {
				Duration duration = DurationParser.parse(value);
				return duration.addToDate((Calendar) null).getTime();
 			} catch (ParseException e) {
 		 		// When the duration parse also fails, the date ParseException is logged and
 		 		// rethrown, so callers see the date error rather than the duration one.
 		 		logger.error(pe.getMessage(), pe);
 		 		logger.warn("not a duration value (" + value + ")");
 		 		throw pe;
 			}
		}
	}

}
