package de.obvetec.forms.type;

/**
 * This is a simple map like interface that is used to provide parameters to implementations of dynamic options
 * via {@link OptionListFactory#getOptions(RuntimeParameters, de.obvetec.forms.DataContext)} like method.
 */
public interface RuntimeParameters
{	
	/**
	 * @param key The parameter name
	 * @return The parameter value
	 */
	Object getParameter(String key);
}
