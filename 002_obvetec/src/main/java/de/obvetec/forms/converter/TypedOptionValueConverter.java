/*
 * Converts a TypedOption back to the typed value it wraps, giving null for a null option.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.type.TypedOption;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

public class TypedOptionValueConverter<T> implements ComponentConverter<T, TypedOption<T>> {

    @Override
    public TypedOption<T> convertToOutput(T value, Locale locale) {
        return null;
    }

    @Override
    public T convertToValue(TypedOption<T> outputValue, Locale locale) throws ValidatorException {
        if (outputValue == null) return null;
        return outputValue.getTypedValue();
    }

}
