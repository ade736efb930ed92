package de.obvetec.forms.type;

import de.obvetec.forms.DataContext;

/**
 * Looks up one option directly by its stored value instead of iterating all options.
 */
public interface RandomOptionAccess
{	
	/**
	 * Return the complete option definition according to the value that is stored within the components
	 * definition.
	 * @param value The value to get the option for
	 * @param userContext The user context associated with the option
	 * @return The option instance if found
	 */
	public Option getOption(String value, DataContext userContext);
}
