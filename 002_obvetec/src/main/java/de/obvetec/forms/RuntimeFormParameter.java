package de.obvetec.forms;

import de.obvetec.forms.type.RuntimeParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime parameters of a running form (context path, dialog parent, JSP parameters...).
 */
public class RuntimeFormParameter implements RuntimeParameters
{
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public Object getParameter(String key)
	{
		return parameters.get(key);
	}

	public void setParameter(String key, Object value)
	{
		parameters.put(key, value);
	}

	/**
	 * Copies all parameters of the other form; equal keys are overwritten.
	 */
	public void add(RuntimeFormParameter other)
	{
		parameters.putAll(other.parameters);
	}
}
