/*
 * Returns the old value of the component that getReferredComponent resolves from the current
 * context, or null when no component is found.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.naming.HierarchicName;

public class OldValueCalculator extends ComponentCalculator<Object>
{

	
	public OldValueCalculator()
	{
		super();
	}

	public OldValueCalculator(HierarchicName componentName)
	{
		super(componentName);
	}
	
	@Override
	public Object getValue(DataContext currentComponent)
	{
		final DataContext component = getReferredComponent(currentComponent);
		if (component == null)
		{
			return null;
		}
		
		return component.getOldValue();
	}

	

}
