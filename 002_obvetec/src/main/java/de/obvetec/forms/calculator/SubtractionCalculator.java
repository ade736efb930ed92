package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * subtracts the remaining sub-calculators' values from the value of the first sub-calculator. 
 * 
 * if any input calculators produce a value != null that is not a Number instance, they will be converted via
 * <code>AdditionCalculator.convertToNumber(input)</code>;
 * any unparseable values (NumberFormatException) will raise a warning notice.
 * if the first calculator produces a <code>null</code> value, 0 is assumed.
 * unparseable values will be skipped, i.e. they will NOT be subtracted!!!
 * 
 */
public class SubtractionCalculator
		extends InputCalculator<Number>
{
	
	private static final Logger logger = Logger.getLogger(SubtractionCalculator.class);

	
	@Override
	public Number getValue(DataContext currentComponent)
	{
		List<Calculator> calculators = getAllCalculators();
		Number result = null;
		if (calculators.size() > 0) {
			Object value = calculators.get(0).getValue(currentComponent);
			if (value instanceof Number) {
				result = (Number)value;
			}
			else if (value != null) {
				try {
					result = AdditionCalculator.convertToNumber(value);
				}
				catch (NumberFormatException nfe) {
					logger.warn("first calculated value is not a Number: " + value);
				}
			}
		}
		// A null, missing or unparseable first value counts as 0. With no inputs the result is 0L.
		if (result == null) {
			result = 0L;
		}
		
		for (int i = 1; i < calculators.size(); i++) {
			Calculator calculator = calculators.get(i);
			// Null subtrahends are skipped without a warning.
			Object subtrahend = calculator.getValue(currentComponent);
			if (subtrahend instanceof Number) {
				result = Numbers.substract(result, (Number)subtrahend);
			}
			else if (subtrahend != null) {
				try {
					Number number = AdditionCalculator.convertToNumber(subtrahend);
					// A null conversion or a parse failure skips the value with a warning, e.g.
					// inputs 10, "x", 3 give 7.
					if (number != null) {
						result = Numbers.substract(result, number);
						continue;
					}
				}
				catch (NumberFormatException nfe) {
					logger.warn(nfe.getMessage(), nfe);
				}
				logger.warn("calculated value is not a Number: " + subtrahend);
			}
		}
		return result;
	}
}
