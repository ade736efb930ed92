/*
 * Converts Long values with toString and Long.parseLong.
 */
package de.obvetec.forms.serializer;

import java.text.ParseException;

public class LongSerializer extends Serializer<Long>
{

	@Override
	protected String serializeValue(Long componentValue) {
		return componentValue.toString();
	}

	@Override
	protected Long deserializeValue(String value) throws ParseException
	{
		try {
			return Long.parseLong(value);
		}
		catch (NumberFormatException nfe) {
			// Text that parseLong rejects, such as "" or "9x", becomes a ParseException at offset
			// 0.
			throw new ParseException("error while deserialize long value '" + value + "'", 0);
		}
	}

}
