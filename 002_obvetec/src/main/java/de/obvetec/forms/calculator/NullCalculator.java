/*
 * Yields null for every data context and reads no input.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

public class NullCalculator extends Calculator<Object>
{

	@Override
	public Object getValue(DataContext dataContext)
	{
		return null;
	}

}
