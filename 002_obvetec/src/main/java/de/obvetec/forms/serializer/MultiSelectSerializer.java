/*
 * Joins the selected strings into one comma-separated value with backslash escapes, and splits
 * such a value back the same way.
 */
package de.obvetec.forms.serializer;

import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.List;

public class MultiSelectSerializer extends Serializer<List<String>>
{
	public MultiSelectSerializer()
	{
	}

	@Override
	public String serializeValue(List<String> componentValue)
	{
		StringBuilder result = new StringBuilder();
		for (String string : componentValue)
		{
			// Backslashes are doubled before commas are escaped, because the reverse order would
			// double the backslash just added before a comma; for example "a,b" becomes a\,b.
			if (string.indexOf('\\') >= 0) {
				string = string.replace("\\","\\\\");
			}
			if (string.indexOf(',') >= 0) {
				string = string.replace(",","\\,");
			}
			result.append(string);
			result.append(',');
		}
		if (result.length() > 0) {
			result.setLength(result.length()-1);
		}
		return result.toString();
	}

	@Override
	public List<String> deserializeValue(String value) throws ParseException
	{
		return Strings.split(value, ',', '\\');
	}
}
