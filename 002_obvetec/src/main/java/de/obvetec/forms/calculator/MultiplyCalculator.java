/*
 * Multiplies the values of all input calculators, starting from Long 1, and flattens list values
 * recursively into further factors. A null or zero factor ends the calculation at once through
 * ZeroException, so the remaining calculators are not evaluated. For example, inputs 3 and [2, 4]
 * give 24, while inputs 3 and null give Long 0.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.util.List;

import org.apache.log4j.Logger;

public class MultiplyCalculator extends InputCalculator<Number>
{
	private static final Logger logger = Logger.getLogger(MultiplyCalculator.class);

	@Override
	public Number getValue(DataContext currentComponent)
	{
		Number result = Long.valueOf(1);
		try
		{
			for (Calculator calculator : getAllCalculators())
			{
				Object factor = calculator.getValue(currentComponent);

				result = multiplyValue(result, factor);
			}
			return result;
		}
		catch(ZeroException ze)
		{
			return ze.getResult();
		}

	}

	private Number multiplyValue(Number result, Object factor)
	throws ZeroException
	{
		if (factor == null)
		{
			throw new ZeroException(Long.valueOf(0));
		}
		else if (factor instanceof Number)
		{
			checkIfZero(factor);
			
			result = Numbers.multiply(result, (Number)factor);
			Double.valueOf(0.0);
		}
		else if (factor instanceof List)
		{
			for (Object listFactor : (List) factor)
			{
				result = multiplyValue(result, listFactor);
			}
		}
		else
		{
			// Other values are converted through AdditionCalculator.convertToNumber. If that
			// throws or gives null, a warning is logged and the factor is skipped, which leaves
			// the product unchanged.
			try
			{
				final Number number = AdditionCalculator.convertToNumber(factor);
				if (number != null)
				{
					checkIfZero(number);
					result = Numbers.multiply(result, number);
					return result;
				}
			}
			catch(NumberFormatException nfe)
			{
				logger.warn(nfe.getMessage(), nfe);
			}

			logger.warn("calculated value is not a Number: " + factor);
		}		
		return result;
	}

	/**
	 * Only Long and Double zeros end the calculation, each returning a zero of the same type;
	 * zeros of other Number types are multiplied normally.
	 */
	private void checkIfZero(final Object factor)
	throws ZeroException
	{
		if (factor instanceof Long)
		{
			if (((Long)factor).longValue() == 0)
			{
				throw new ZeroException(Long.valueOf(0));
			}
		}
		else if (factor instanceof Double)
		{
			if (((Double)factor).doubleValue() == 0)
			{
				throw new ZeroException(Double.valueOf(0));
			}
		}
	}




	private static class ZeroException extends Exception
	{

		private final Number result;

		public ZeroException(Number result)
		{
			this.result = result;
		}

		public Number getResult()
		{
			return this.result;
		}

	}

}
