/*
 * Converts Integer values with toString and Integer.parseInt.
 */
package de.obvetec.forms.serializer;

import java.text.ParseException;

public class IntegerSerializer extends Serializer<Integer>
{

	@Override
	protected String serializeValue(Integer componentValue) {
		return componentValue.toString();
	}

	@Override
	protected Integer deserializeValue(String value) throws ParseException
	{
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			// Empty or non-numeric text such as "12a" is reported as a ParseException at offset 0
			// instead of a NumberFormatException.
			throw new ParseException("error while deserialize integer value '" + value + "'",0);
		}
	}

}
