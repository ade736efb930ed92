/*
 * Produces the inclusive list of integers from min to max; for example, min 2 and max 5 give [2,
 * 3, 4, 5].
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

public class NumberRangeCalculator extends MinMaxParamCalculator<List<Integer>>
{
	public static final String PARAMETER_MIN = "min";
	public static final String PARAMETER_MAX = "max";

	public NumberRangeCalculator()
	{
		maxAttr = Integer.valueOf(0);
	}

	@Override
	public List<Integer> getValue(DataContext currentComponent)
	{
		// The max comes from the calculators named max, else from the unnamed ones, else from the
		// max attribute, which the constructor sets to 0; only the first calculator is read.
		Calculator[] maxCalculators = getInputCalculators(PARAMETER_MAX);
		if (maxCalculators == null)
		{
			maxCalculators = getInputCalculators(null);
		}

		final int max = getCalculatorValue(maxCalculators, maxAttr.intValue(), currentComponent);
		final int min = getMinValue(currentComponent, 0);

		// Math.max keeps the capacity from going negative when max is below min, and in that case
		// the list is returned empty.
		final List<Integer> values = new ArrayList<Integer>(Math.max(0, max - min));

		for (int i = min; i <= max; i++)
		{
			values.add(i);
		}
		return values;
	}

	private static int getCalculatorValue(Calculator[] calculators,
			int defaultValue,
			DataContext currentComponent)
	{
		if (calculators == null)
		{
			return defaultValue;
		}
		else
		{
			final Object valueObj = calculators[0].getValue(currentComponent);
			if (valueObj instanceof Number)
			{
				return ((Number) valueObj).intValue();
			}
			else
			{
				return valueObj == null ? defaultValue : Numbers.parseInt(valueObj.toString(), defaultValue);
			}
		}
	}

}
