/*
 * Measures a value and checks that the measure lies between a minimum and a maximum: string
 * length, list size, the row count of a Repeat, or a Binary's size. Each bound is a fixed number
 * or comes from a calculator registered under the name "min" or "max", and getReferenceValue
 * combines the fixed bound with the calculator's result for the component. The message key is the
 * type prefix plus "ToShort" or "ToLong", such as "textToShort".
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.Repeat;
import de.obvetec.i18n.I18n;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Validates the length of a string, the size of a list or binary, or the row count of a repeat.
 */

public class LengthValidator extends NamedCalculatorValidator {
    private static final Logger logger = Logger.getLogger(LengthValidator.class);

    private final static I18n i18n = I18n.getInstance(LengthValidator.class);
    
    /**
     * The defaults let any length pass: the minimum is 0, and a maximum of -1 disables the upper
     * check.
     */
    private long min = 0;
    private long max = -1;
    
    private Calculator minCalc;
    private Calculator maxCalc;
    
    /**
     * @see #setMin(long)
     */
    public void setMin(String min) {
        // Parsed with Integer.valueOf, so text outside the int range throws NumberFormatException
        // even though the field is a long.
        setMin(Integer.valueOf(min).intValue());
    }
    
    public void setMin(long min) {
        this.min = min;
    }
    
    /**
     * @see #setMax(long)
     */
    public void setMax(String max) {
        setMax(Integer.valueOf(max).intValue());
    }
    
    /**
     * maximum length of value. if set to -1 then no maximum will be tested.
     */
    public void setMax(long max) {
        this.max = max;
    }
    
    /**
     * @see de.obvetec.forms.validator.NamedCalculatorValidator#setInputCalculator(java.lang.String, de.obvetec.forms.calculator.Calculator)
     */
    protected void setInputCalculator(String elementName, Calculator calculator) {
        if ("min".equals(elementName)) {
            minCalc = calculator;
        } else if ("max".equals(elementName)) {
            maxCalc = calculator;
        }
    }
    
    @Override
    protected void validate(DataContext component, List<Object> preconditions) throws ValidatorException {
        
        Object value = component.getValue();
        long length;
        String msgPrefix;
        if (value instanceof String) {
            length = ((String)value).length();
            msgPrefix = "text";
        } else if (value instanceof List) {
            length = ((List)value).size();
            msgPrefix = "list";
        } else if (value instanceof Repeat) {
            length = Long.valueOf(((Repeat)value).getRowCount());
            msgPrefix = "repeat";
        } else if (value instanceof Binary) {
            length = ((Binary)value).getSize();
            msgPrefix = "file";
        } else {
            logger.error("value to vaildate must be a string, list or binary " + value.getClass() + ": " + value);
            // Values of any other type are logged and accepted without a check.
            return; // unknown type
        }
       
        // The result is cast to Long, so whatever getReferenceValue returns here must be a Long.
        long minValue = (Long) getReferenceValue(Long.valueOf(min), minCalc != null ? minCalc.getValue(component) : null, null, component);
       
        // Example: "abc" has length 3; with min 5, 3 < 5 throws textToShort carrying 5.
        if (length < minValue) {
            throw new ValidatorException(this, component, i18n.message(msgPrefix + "ToShort", Long.valueOf(minValue)));
        }
        
        long maxValue = (Long) getReferenceValue(Long.valueOf(max), maxCalc != null ? maxCalc.getValue(component) : null, null, component);
        
        // A negative maximum skips the check; a maximum of 0 accepts only empty values.
        if (maxValue >= 0 && length > maxValue) {
            throw new ValidatorException(this, component, i18n.message(msgPrefix + "ToLong", Long.valueOf(maxValue))); 
        }
    }
}
