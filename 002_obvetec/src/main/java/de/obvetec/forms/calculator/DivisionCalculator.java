package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calculates the division of the input values.
 *
 */
public class DivisionCalculator extends InputCalculator<Number> {
    private static final Logger logger = Logger.getLogger(DivisionCalculator.class);

    @Override
    public Number getValue(DataContext currentComponent) {
        List<Calculator> calculators = getAllCalculators();
        // With no child calculators the result is zero, not null.
        if (calculators.size() <= 0) {
            return Long.valueOf(0);
        }
        Object value = calculators.get(0).getValue(currentComponent);

        // A non-numeric first value is parsed from its string form. A parse failure is only
        // logged, and the value then falls through to the zero result below.
        if (!(value instanceof Number) && value != null) {
            try {
                Number number = Numbers.parseNumber(value.toString(), null);
                if (number != null) {
                    value = number;
                }
            } catch (NumberFormatException nfe) {
                // do not throw exception here, since parsing is not the calculators job
                logger.warn(nfe.getMessage(), nfe);
            }
        }
        if (!(value instanceof Number)) {
            if (value != null) {
                logger.warn("first calculated value is not a Number: " + value);
            }
            return Long.valueOf(0);
        }
        Number result = (Number) value;
        // divide the first value by each of the following values
        for (int i = 1; i < calculators.size(); i++) {
            Calculator calculator = calculators.get(i);
            Object divisor = calculator.getValue(currentComponent);
            if (divisor instanceof Number) {
                // Any zero divisor makes the whole result null and stops further division.
                if (Numbers.isZero((Number) divisor)) {
                    result = null;
                    break;
                } else {
                    result = Numbers.divide(result, (Number) divisor);
                }
            } else if (divisor != null) {
                // Instance is not a number, so try to parse the number
                try {
                    Number number = Numbers.parseNumber(divisor.toString(), null);
                    if (number != null) {
                        if (Numbers.isZero(number)) {
                            result = null;
                            break;
                        }
                        result = Numbers.divide(result, number);
                        continue;
                    }
                } catch (NumberFormatException nfe) {
                    // do not throw exception here, since parsing is not the calculators job
                    logger.warn(nfe.getMessage(), nfe);
                }
                // Unparseable divisors are logged and skipped, and null divisors are skipped
                // silently, so the running result is kept. For example, 100 / 4 / "x" gives 25.
                logger.warn("calculated value is not a Number: " + divisor);
            }
        }

        return result;
    }

}
