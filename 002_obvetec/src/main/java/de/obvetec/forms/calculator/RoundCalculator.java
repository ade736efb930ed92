package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.math.BigDecimal;

/**
 * Rounds an input value to a given number of decimal places.
 * 
 * @param fe:precision amount of decimal places (default: 2)
 * @return the given input value rounded to the given precision
 */
public class RoundCalculator
		extends InputCalculator<Number>
{
	public static final String PARAM_PRECISION = "precision";
	private static final Integer DEFAULT_PRECISION = 2; 
	
    @Override
    public Number getValue(DataContext dataContext)
	{
        int decimalPlace = getParameterValueAsNumber(PARAM_PRECISION, dataContext, DEFAULT_PRECISION).intValue();
        Object inputValue = getCalculatorValue(null, dataContext);
        if (inputValue == null) {
        	return null;
        }
        BigDecimal value;
        if (inputValue instanceof Number) {
        	// Numbers pass through double, so the exact binary value is rounded. Other values are
        	// parsed from their text, and non-numeric text throws NumberFormatException.
        	value = new BigDecimal(((Number) inputValue).doubleValue());
        }
        else {
        	value = new BigDecimal(inputValue.toString());
        }
        return Numbers.round(value, decimalPlace);
    }
}
