/*
 * Converts Double values with Double.toString and Double.parseDouble.
 */
package de.obvetec.forms.serializer;

import de.obvetec.util.Strings;

import java.text.ParseException;

public class DoubleSerializer extends Serializer<Double>
{

	@Override
	protected String serializeValue(Double componentValue) {
		return Double.toString( componentValue.doubleValue() );
	}

	@Override
	protected Double deserializeValue(String value) throws ParseException
	{
		// Input that Strings.isWhite accepts gives null; other unparsable text throws
		// NumberFormatException, not ParseException.
		if (Strings.isWhite(value)) {
			return null;
		}
		return Double.parseDouble(value);
	}

}
