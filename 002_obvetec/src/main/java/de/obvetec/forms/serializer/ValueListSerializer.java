/*
 * Base for list values written as comma-joined text; subclasses supply only deserializeElement,
 * which turns each piece back into an element.
 */
package de.obvetec.forms.serializer;

import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse Serialisiert Listen von normalen Java Objejkten
 * (z.B. Integers) mit einem Separator nach dem Format:
 *
 * "val1,val2,val3,..."
 */
public abstract class ValueListSerializer<V> extends Serializer<List<V>>
{

	@Override
	public String serializeValue(List<V> componentValue)
	{
		StringBuilder result = new StringBuilder();
		for (V integer : componentValue)
		{
			// Elements are appended through their toString without escaping, so [1, 2, 3] gives
			// "1,2,3" and an empty list gives "".
			result.append( serializeElement(integer));
			result.append(',');
		}
		if (result.length() > 0) {
			result.setLength(result.length()-1);
		}
		return result.toString();
	}

	protected V serializeElement(V integer) {
		return integer;
	}

	@Override
	public List<V> deserializeValue(String value) throws ParseException
	{
		List<V> resultList = new ArrayList<V>();
		List<String> stringList = Strings.split(value, ',', '\\');
		for (int i=0; i < stringList.size(); ++i) {
			String s = stringList.get(i);
			try {
				resultList.add(deserializeElement(s));
			}
			catch (NumberFormatException e) {
				// The error offset is the element's index in the list, not a character position:
				// "1,x,3" fails with offset 1.
				throw new ParseException("Error while deserializing value '" + s + "'",i);
			}
		}
		return resultList;
	}

	// TODO: exception werfen fuer showstopper?
	protected abstract V deserializeElement(String s);

}
