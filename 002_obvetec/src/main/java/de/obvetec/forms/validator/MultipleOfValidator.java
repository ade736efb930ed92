/*
 * Checks that a component's numeric value is a whole multiple of a unit, taken from the first
 * precondition, the numeric unit or the unit string through getReferenceValue. Non-numeric values
 * are parsed first; then Numbers.divideAndRemainder is applied, and any non-zero remainder fails
 * with notMultipleOf.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Numbers;

import java.util.List;

public class MultipleOfValidator extends UnnamedCalculatorValidator {
    private final static I18n i18n = I18n.getInstance(MultipleOfValidator.class);

    private String unitString;
    private Number unitValue;
    
    public void setUnit(String value){
        unitString = value;
    }
    
    public void setUnit(Number value) {
        unitValue = value;
    }
    
    /**
     * @see de.obvetec.forms.validator.Validator#validate(DataContext, List)
     */
    protected void validate(DataContext component, List<Object> preconditions) throws ValidatorException {
            Number multipleOfUnit = getReferenceValue(unitValue, preconditions.size() > 0 ? (Number) preconditions
                    .get(0) : null, unitString, component);
            Object value = null;
            if (component != null) {
                value = component.getValue();
            }         
            
            if (!(value instanceof Number)) {
                // A value that is not a Number is parsed from its toString form.
                value = Numbers.parseNumber(value.toString(), 0);
            }
            Number numbers[] = Numbers.divideAndRemainder((Number)value, multipleOfUnit);
            Number remainder = numbers[1];
            // A Double remainder is tested with doubleValue, so a fractional remainder such as 0.5
            // counts; other types use longValue. Example: 10 by 3 leaves 1 and fails, while 9 by 3
            // leaves 0 and passes.
            if (remainder instanceof Double) {
                if (remainder.doubleValue() != 0) {
                    throw new ValidatorException(this, component, i18n.message("notMultipleOf", multipleOfUnit));
                }
            } else {
                if (remainder.longValue() != 0){
                    throw new ValidatorException(this, component, i18n.message("notMultipleOf", multipleOfUnit));
                }
            }
    }
}
