/*
 * Integer component whose conversion accepts any Number through Numbers.integerValue; other types
 * reach the base method, which throws IllegalArgumentException.
 */
package de.obvetec.forms;

import de.obvetec.util.Numbers;

public class IntegerComponent extends FormComponent<Integer> {

    public IntegerComponent(String name) {
        super(name);
    }

    @Override
    protected Integer convertToValue(Object value) {
        if (value instanceof Number) {
            return Numbers.integerValue((Number) value);
        }
        return super.convertToValue(value);
    }
}
