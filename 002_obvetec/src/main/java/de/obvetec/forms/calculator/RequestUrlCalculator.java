package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;

/**
 * returns the URL of the requested web page, or <code>null</code> outside a form context.
 */
public class RequestUrlCalculator
		extends Calculator<String>
{
	@Override
	public String getValue(DataContext dataContext)
	{
		// Only component contexts know their parent form. Any other context yields null.
		if (dataContext instanceof ComponentContext.ComponentDataContext) {
			return ((ComponentContext.ComponentDataContext) dataContext).getParentForm().getRequestURL();
		}
		return null;
	}
}
