package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

/**
 * returns the row number of the component,
 * if it is part of a multiple-group field. For the first row, the row index is 0.
 * 
 * @param optional refTag{fe:component} specifies the component to use
 * @return the 0-based row index
 * 
 * @see ValueCalculator
 */
public class RowCalculator
		extends ValueCalculator
{
	@Override
	public Integer getValue(DataContext currentComponent)
	{
		// The index is read from the referred component and is 0 for the first row of a multiple
		// group.
		DataContext referredComponent = getReferredComponent(currentComponent);
		return referredComponent.getParentRowIndex();
	}

}
