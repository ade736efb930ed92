package de.obvetec.forms.type;

import de.obvetec.forms.DataContext;

/**
 * A factory class for creating dynamic option lists. In its simplest form, implementing classes should just return a list
 * of {@link Option} instances in the {@link #getOptions(RuntimeParameters, DataContext)} method.
 */
public abstract class OptionListFactory extends DynamicParameterConfigurable 
{
	/**
	 * In this method, implementing classes should return all {@link Option} instances that can be assigned
	 * to the form component for which this factory is associated.
	 * @param parameters A {@link RuntimeParameters} instance that can be used to access the parameters
	 * @param dataContext The current {@link DataContext}
	 * @return The options (as iterable)
	 */
	public abstract Iterable<? extends Option> getOptions(RuntimeParameters parameters, DataContext dataContext);	
}
