/*
 * Adds an option value once, and records it as used on the component context only when it was not
 * already in the list.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;

import java.util.List;

public final class HtmlListComponentRenderer
{
	protected static void addValue(List<String> componentOutputValue, ComponentContext context, String value)
	{
		if (!componentOutputValue.contains(value))
		{
			componentOutputValue.add(value);
			context.addUsedOption(value);
		}
	}
}
