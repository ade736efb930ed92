package de.obvetec.forms.serializer;

/**
 * Serializes string component values into strings.
 * This is the default serializer, if no other serializer is specified.
 *
 */
public class TextSerializer extends Serializer<String>
{

	/**
	 * Returns the value unchanged. Null and empty values are handled by the base class.
	 */
	@Override
	public String serializeValue(String componentValue)
	{
		return componentValue;
	}

	@Override
	protected String deserializeValue(String value)
	{
		return value;
	}

}
