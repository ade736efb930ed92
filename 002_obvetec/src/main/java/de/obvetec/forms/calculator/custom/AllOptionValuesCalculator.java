/*
 * Builds the list of option values for a component. If a referred component exists, its context
 * replaces the given one. The current options are preferred over the configured options, and each
 * option's value is added in iteration order. Returns null when the context is not a component
 * context or no options exist.
 */
package de.obvetec.forms.calculator.custom;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.ComponentCalculator;
import de.obvetec.forms.type.Option;

import java.util.ArrayList;
import java.util.List;

public class AllOptionValuesCalculator extends ComponentCalculator<List<String>>
{

	public List<String> getValue(DataContext dataContext)
	{
		DataContext referedContext = getReferredComponent(dataContext);
		if (referedContext != null)
			dataContext = referedContext;
		
		if (dataContext instanceof ComponentContext.ComponentDataContext)
		{
			Iterable<Option> optionIterable = ((ComponentContext.ComponentDataContext) dataContext).getComponentContext().getCurrentOptions();
			if (optionIterable == null)
				optionIterable = ((ComponentContext.ComponentDataContext) dataContext).getComponentContext().getOptions();
			
			if (optionIterable != null)
			{
				List<String> optionValues = new ArrayList<String>();
				for (Option option : optionIterable)
				{
					optionValues.add(option.getValue());
				}
				return optionValues;
			}
		}
		return null;
	}

}
