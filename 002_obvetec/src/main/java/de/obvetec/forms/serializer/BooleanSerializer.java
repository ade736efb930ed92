/*
 * Converts Boolean values to "true" or "false"; on reading, Boolean.valueOf gives true only for
 * "true" in any letter case and false for anything else.
 */
package de.obvetec.forms.serializer;

import java.text.ParseException;

public class BooleanSerializer extends Serializer<Boolean>
{
	@Override
	protected String serializeValue(Boolean componentValue) {
		return Boolean.toString(componentValue.booleanValue());
	}

	@Override
	protected Boolean deserializeValue(String value) throws ParseException
	{
		return Boolean.valueOf(value);
	}

}
