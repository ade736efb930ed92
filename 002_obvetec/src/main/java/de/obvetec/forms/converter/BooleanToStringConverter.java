/*
 * Converts Booleans to text and back: null becomes an empty string and blank text becomes null.
 * Any text other than "true" in any case parses as false, following Boolean.valueOf.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;

import java.util.Locale;

public class BooleanToStringConverter implements ComponentConverter<Boolean,String> {

    public String convertToOutput(Boolean value, Locale locale) {
        return value == null ? "" : value.toString();
    }

    public Boolean convertToValue(String outputValue, Locale locale) throws ValidatorException {
        if (Strings.isWhite(outputValue)) {
            return null;
        }
        return Boolean.valueOf(outputValue);
    }

}
