/*
 * Measures the value that ValueCalculator computes for the component and returns it as a Long:
 * string length, list size, repeat row count or binary size.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.Repeat;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calculates the length of the attached value of the component
 * containing this calculator.
 */
public class LengthCalculator extends ValueCalculator {
    private static final Logger logger = Logger.getLogger(LengthCalculator.class);

    @Override
    public Long calculateComponentValue(DataContext currentComponent) {
        Object value = super.calculateComponentValue(currentComponent);
        if (value == null) {
            // A missing value counts as length 0 rather than null.
            return 0L;
        } else if (value instanceof String) {
            return (long) ((String) value).length();
        } else if (value instanceof List) {
            return (long) ((List)value).size();
        } else if (value instanceof Repeat) {
            return (long) ((Repeat)value).getRowCount();
        } else if (value instanceof Binary) {
        	return ((Binary)value).getSize();
        } else {
            // Other types are not measured by guess; the exception is logged and then thrown, so
            // the caller sees the failure.
            String msg = "could not determine length for type " + value.getClass();
            ClassCastException exception = new ClassCastException(msg);
            logger.error(msg, exception);
            throw exception;
        }
    }

}
