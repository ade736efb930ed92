/*
 * Sums the values of all input calculators, starting from a Long zero, so a calculator with no
 * inputs yields 0.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An Addition Calculator.
 * Input values that are not numbers (e.g. Strings or Booleans) are converted to numbers where possible.
 * Input values that can not be converted are skipped with a warning.
 * If no input value is provided 0 is returned.
 */
public class AdditionCalculator extends InputCalculator<Number> {

    private static final Logger logger = Logger.getLogger(AdditionCalculator.class);
    private static final Number LONG_0 = Long.valueOf(0);
    private static final Number LONG_1 = Long.valueOf(1);

    public Number getValue(DataContext currentComponent) {
        Number result = LONG_0;
        for (Calculator calculator : getAllCalculators()) {
            Object summand = calculator.getValue(currentComponent);
            result = addValue(result, summand);
        }
        return result;
    }

    /**
     * Adds one input and returns the new sum. Numbers are added, lists are flattened recursively,
     * true adds 1 and false adds nothing, null is skipped, and anything else is parsed from its
     * string form. For example, inputs 2, [3, true] and null give 0 + 2 + 3 + 1 = 6.
     */
    private Number addValue(Number result, Object summand) {
        if (summand instanceof Number) {
            result = Numbers.add(result, (Number)summand);
        } else if (summand instanceof List) {
            for (Object listSummand : (List)summand) {
                result = addValue(result, listSummand);
            }
        } else if (summand instanceof Boolean) {
            if ((Boolean)summand) {
                result = Numbers.add(result, 1);
            }
            
        } else if(summand != null) {
            // A value that parses to null or throws NumberFormatException leaves the sum unchanged
            // and is logged as a warning; the return inside the try skips that warning on success.
            try {
                Number number = convertToNumber(summand);
                if (number != null) {
                    result = Numbers.add(result, number);
                    return result;
                }
            } catch (NumberFormatException nfe) {
                logger.warn(nfe.getMessage(), nfe);
            }
            logger.warn("calculated value is not a Number: "+ summand);

        }
        return result;
    }

    /**
     * Booleans map to 1 or 0; other values go through Numbers.parseNumber with null as the
     * fallback.
     */
    static Number convertToNumber(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? LONG_1 : LONG_0;
        }
        return Numbers.parseNumber(value.toString(), null);
    }
}
