/*
 * Negates the value of the unnamed child according to its type: numbers are subtracted from zero
 * (5 gives -5), durations are replaced by their inverse, and booleans are flipped. Null stays
 * null, and any other type is logged as an error and yields null.
 */
package de.obvetec.forms.calculator;

import de.obvetec.calendar.Duration;
import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

import org.apache.log4j.Logger;

/**
 * Inverts the value of the child.
 */
public class InvertCalculator extends InputCalculator<Object> {
    private static final Logger logger = Logger.getLogger(InvertCalculator.class);

    @Override
    public Object getValue(DataContext dataContext) {
        Object value = getCalculatorValue(null, dataContext);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Numbers.substract(0, (Number) value);
        }
        if (value instanceof Duration) {
            return ((Duration) value).createInverseDuration();
        }
        if (value instanceof Boolean) {
            return !((Boolean)value);
        }
        logger.error("Unknown value type for inversion: " + value.getClass().getName());
        return null;

    }
}
