/*
 * Converts lists element by element in both directions, keeping their order. A null list stays
 * null, while an empty list gives a new empty list. Subclasses supply the input-side element
 * conversion, and a ValidatorException from any element aborts the whole list.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ValueListConverter<V, O> implements ComponentConverter<List<V>, List<O>> {

    @Override
    public List<O> convertToOutput(List<V> value, Locale locale) {
        if (value == null) return null;
        List<O> outputList = new ArrayList<O>();
        for (V integer : value) {
            outputList.add(convertElementToOutput(integer));
        }
        return outputList;
    }

    /**
     * By default, each element's output form is its toString text.
     */
    protected O convertElementToOutput(V element) {
        return (O) element.toString();
    }


    @Override
    public List<V> convertToValue(List<O> outputValue, Locale locale) throws ValidatorException {
        if (outputValue == null) return null;
        List<V> valueList = new ArrayList<V>();
        for (O element : outputValue) {
            valueList.add(convertElementToValue(element));
        }
        return valueList;
    }

    protected abstract V convertElementToValue(O element) throws ValidatorException;

}
