/*
 * Returns the referer of the parent form when the context is a component data context, and null
 * for any other context.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;

public class RefererCalculator extends Calculator<String>
{

	@Override
	public String getValue(DataContext dataContext)
	{
		if (dataContext instanceof ComponentContext.ComponentDataContext)
		{
			return ((ComponentContext.ComponentDataContext)dataContext).getParentForm().getReferer();
		}
		else
		{
			return null;
		}
	}
}
