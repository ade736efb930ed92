/*
 * Returns a random int from min (default 0) to max (default Integer.MAX_VALUE) inclusive, so min 1
 * and max 6 give 1 to 6; long arithmetic keeps max + 1 from overflowing.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

public class RandomIntegerCalculator extends MinMaxParamCalculator<Integer>
{
	public static final String PARAMETER_MIN = "min";
	public static final String PARAMETER_MAX = "max";

	@Override
	public Integer getValue(DataContext currentComponent)
	{
		final long min = getMinValue(currentComponent, 0);
		final long max = getMaxValue(currentComponent, Integer.MAX_VALUE);

		return (int)(Math.random() * (max + 1 - min) + min);
	}

}
