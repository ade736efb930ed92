/*
 * Stores a time control either as a duration string or as a date-time; on reading it tries the
 * duration form first and falls back to the date-time form.
 */
package de.obvetec.forms.serializer;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.forms.type.TimeControl;

import java.text.ParseException;
import java.util.Date;

public class TimeControlSerializer extends Serializer<TimeControl>
{

	@Override
	protected String serializeValue(TimeControl componentValue)
	{
		if (componentValue.isDuration()) {
			return DurationParser.format(componentValue.getDuration());
		}
		// The new DateTimeSerializer is never initialised, so it uses the JVM default locale
		// rather than this serializer's locale.
		return new DateTimeSerializer().serializeValue(componentValue.getDateTime());
	}

	@Override
	protected TimeControl deserializeValue(String value) throws ParseException
	{
		try 
		{
			Duration duration = DurationParser.parse(value);
			return new TimeControl(duration);
		}
		catch (ParseException pe)
		{
			Date dateTime = new DateTimeSerializer().deserialize(value);
			return new TimeControl(dateTime);
		}
	}

}
