/*
 * Returns a random Boolean that is true with the configured probability, 0.5 by default; a
 * calculator named probability overrides that value.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Numbers;

public class RandomBooleanCalculator extends InputCalculator<Boolean>
{
	public static final String ATTR_PROBABILTY = "probability";

	private double probability;

	public RandomBooleanCalculator()
	{
		probability = 0.5;
	}

	@Override
	public void setAttribute(String name, String value) throws DefinitionException
	{
		if (ATTR_PROBABILTY.equalsIgnoreCase(name))
		{
			// The attribute name is matched ignoring case, and an unparseable value gets the
			// current probability as its fallback.
			probability = Numbers.parseDouble(value, probability);
		}
		super.setAttribute(name, value);
	}

	@Override
	public Boolean getValue(DataContext currentComponent)
	{
		double probability = getProbability(currentComponent);
		if (probability == 1)
		{
			return Boolean.TRUE;
		}
		else if (probability <= 0)
		{
			return Boolean.FALSE;
		}
		else
		{
			// Probabilities above 1 are inverted, so 4 becomes 0.25, while exactly 1 always gives
			// true and 0 or less always gives false.
			if (probability > 1)
			{
				probability = 1 / probability;
			}

			return Math.random() < probability;
		}
	}

	private double getProbability(DataContext currentComponent)
	{
		final Number calcValue = getCalculatorValueAsNumber(ATTR_PROBABILTY, currentComponent);

		if (calcValue != null)
		{
			return calcValue.doubleValue();
		}
		else
		{
			return probability;
		}
	}

}
