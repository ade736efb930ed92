package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

/**
 * Reads a runtime parameter, specified by the given "param-name".
 * If the parameter is not set, a default value will be returned.
 * 
 * @param param-name
 *            name of the runtime parameter to return its value
 * @param default-value
 *            value which should be returned if the runtime parameter is not set
 *            (or has <code>null</code> value); default: <code>null</code>
 * 
 * @return the runtime parameter's value, or the value specified by <code>default-value</code>
 *         if this parameter is not set
 */
public class RuntimeParameterCalculator
		extends InputCalculator<Object>
{
	public static final String PARAM_NAME = "param-name";
	public static final String PARAM_DEFAULT = "default-value";

	/**
	 * retrieve runtime parameter value; use the default-value parameter, if the runtime parameter is not set.
	 */
	@Override
	public Object getValue(DataContext dataContext)
	{
		// The cast requires param-name to evaluate to a String; any other type throws
		// ClassCastException.
		String paramName = (String) getParameter(PARAM_NAME, dataContext, null);
		
		Object value = null;
		
		// Without a param-name nothing is looked up and null is returned, even if default-value is
		// set.
		if (paramName != null) {
			value = dataContext.getRuntimeParameter(paramName);
			if (value == null) {
				value = getParameter(PARAM_DEFAULT, dataContext, null);
			}
		}
		return value;
	}
}
