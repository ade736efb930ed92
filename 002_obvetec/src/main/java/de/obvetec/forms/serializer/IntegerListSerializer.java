/*
 * Reads comma-separated integer lists; a non-numeric element makes the parent class throw
 * ParseException.
 */
package de.obvetec.forms.serializer;

public class IntegerListSerializer extends ValueListSerializer<Integer>
{

	@Override
	protected Integer deserializeElement(String s) {
		return Integer.valueOf(s);
	}

}
