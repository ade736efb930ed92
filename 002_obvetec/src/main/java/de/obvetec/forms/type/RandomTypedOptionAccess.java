package de.obvetec.forms.type;

import de.obvetec.forms.DataContext;

/**
 * Typed counterpart of RandomOptionAccess, looking up the option by a value of type T.
 */
public interface RandomTypedOptionAccess<T>
{
	/**
	 * Return the complete option definition according to the value that is stored within the components
	 * definition.
	 * @param value The value to get the option for
	 * @param userContext The user context associated with the option
	 * @return The option instance if found
	 */
	public TypedOption<T> getTypedOption(T value, DataContext userContext);
}
