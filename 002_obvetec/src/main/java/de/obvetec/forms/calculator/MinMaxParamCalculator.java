/*
 * Base for calculators bounded by a minimum and a maximum. A bound comes first from the input
 * calculator named min or max, then from the attribute or setter value, and only then from the
 * caller's default.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Strings;

public abstract class MinMaxParamCalculator<R> extends InputCalculator<R>
{
	public static final String ATTRIBUTE_MIN = "min";
	public static final String ATTRIBUTE_MAX = "max";

	protected Number minAttr;
	protected Number maxAttr;

	public final void setMin(int min)
	{
		minAttr = Integer.valueOf(min);
	}

	public final void setMax(int max)
	{
		maxAttr = Integer.valueOf(max);
	}

	@Override
	public void setAttribute(String name, String value) throws DefinitionException
	{
		// Blank values leave the bound unchanged, and a non-numeric value makes Integer.parseInt
		// throw NumberFormatException; the attribute reaches the superclass only when no exception
		// is thrown.
		if (!Strings.isWhite(value))
		{
			if (ATTRIBUTE_MIN.equals(name))
			{
				minAttr = Integer.parseInt(value);
			}
			else if (ATTRIBUTE_MAX.equals(name))
			{
				maxAttr = Integer.parseInt(value);
			}
		}
		super.setAttribute(name, value);
	}

	protected final int getMinValue(DataContext currentComponent, int defaultValue)
	{
		final Number minCalc = getCalculatorValueAsNumber(ATTRIBUTE_MIN, currentComponent);
		if (minCalc != null)
		{
			return minCalc.intValue();
		}

		if (minAttr != null)
		{
			return minAttr.intValue();
		}

		return defaultValue;
	}

	/**
	 * Unlike the int variant, this returns null when there is neither a min calculator value nor a
	 * min attribute.
	 */
	protected final Number getMinValue(DataContext currentComponent)
	{
		final Number minCalc = getCalculatorValueAsNumber(ATTRIBUTE_MIN, currentComponent);
		return minCalc != null ? minCalc : minAttr;
	}

	protected final int getMaxValue(DataContext currentComponent, int defaultValue)
	{
		final Number maxCalc = getCalculatorValueAsNumber(ATTRIBUTE_MAX, currentComponent);
		if (maxCalc != null)
		{
			return maxCalc.intValue();
		}

		if (maxAttr != null)
		{
			return maxAttr.intValue();
		}

		return defaultValue;
	}

	/**
	 * Returns null when there is neither a max calculator value nor a max attribute.
	 */
	protected final Number getMaxValue(DataContext currentComponent)
	{
		final Number maxCalc = getCalculatorValueAsNumber(ATTRIBUTE_MAX, currentComponent);
		return maxCalc != null ? maxCalc : maxAttr;
	}

}
