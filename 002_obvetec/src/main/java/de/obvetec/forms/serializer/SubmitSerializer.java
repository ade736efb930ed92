/*
 * Passes submit component values through unchanged in both directions, so the stored text and the
 * value are identical.
 */
package de.obvetec.forms.serializer;

import java.text.ParseException;

public class SubmitSerializer extends Serializer<String>
{

	@Override
	protected String serializeValue(String componentValue)
	{
		return componentValue;
	}

	@Override
	protected String deserializeValue(String value) throws ParseException
	{
		return value;
	}

}
