/*
 * Converts durations to and from text with DurationParser's format and parse, letting parse errors
 * propagate to the caller.
 */
package de.obvetec.forms.serializer;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;

import java.text.ParseException;

public class DurationSerializer extends Serializer<Duration>
{
	@Override
	protected String serializeValue(Duration componentValue)
	{
		return DurationParser.format(componentValue);
	}

	@Override
	protected Duration deserializeValue(String value) throws ParseException
	{
		return DurationParser.parse(value);
	}

}
