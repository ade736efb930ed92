/*
 * Turns the number from the unnamed child calculator into a lowercase hex string, left-padded with
 * zeros to a minimum length taken from a min-length child, the attribute or the setter.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Strings;

public class HexStringCalculator extends InputCalculator<String> {

    /**
     * Minimum length for the result string. If the generated hex string is less characters,
     * it will be prepended with zeros
     */
    public static final String ATTR_MIN_LENGTH = "min-length";

    private int minLength;

    @Override
    public void setAttribute(String name, String value) throws DefinitionException {
        if (ATTR_MIN_LENGTH.equals(name)) {
            // Parsed eagerly, so a non-integer attribute fails at definition time; the value lives
            // only in the field, which serves as the fallback at evaluation.
            minLength = Integer.parseInt(value);
        } else {
            super.setAttribute(name, value);
        }
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    @Override
    public String getValue(DataContext dataContext) {
        Object value = getCalculatorValue(null, dataContext);
        if(value == null) {
            return null;
        }
        if (!(value instanceof Number)) {
            // Text is read as a decimal long.
            value = Long.parseLong(value.toString());
        }
        String result = Long.toHexString(((Number)value).longValue());
        int minLength = getParameterValueAsNumber(ATTR_MIN_LENGTH, dataContext, this.minLength).intValue();
        if(minLength > 0) {
            // E.g. 255 gives "ff"; with min-length 4 this becomes "00ff".
            result = Strings.newString('0', minLength - result.length()) + result;
        }
        return result;
    }


}
