/*
 * Reads comma-separated long lists; an element such as "x" makes the parent class throw
 * ParseException.
 */
package de.obvetec.forms.serializer;

public class LongListSerializer extends ValueListSerializer<Long>
{

	@Override
	protected Long deserializeElement(String s) {
		return Long.valueOf(s);
	}

}
