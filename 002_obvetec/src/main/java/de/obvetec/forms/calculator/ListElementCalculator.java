/*
 * Picks one element from the list produced by the unnamed child, at the index parameter, which
 * comes from a child or attribute and defaults to 0.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.List;

/**
 * Returns the i-th element of the list value of the child calculator.
 */
public class ListElementCalculator extends InputCalculator<Object> {
    public static final String PARAM_INDEX = "index";

    @Override
    public Object getValue(DataContext dataContext) {
        int index = getIntParameter(PARAM_INDEX, dataContext, 0);
        Object inputValue = getCalculatorValue(null, dataContext);
        if (inputValue instanceof List) {
            if (index >= 0) {
                if (index < ((List) inputValue).size()) {
                    return ((List) inputValue).get(index);
                }
            } else {
                // Negative indexes count from the end: with three elements, -1 maps to 2; indexes
                // out of range, or an input that is not a list, give null.
                index = ((List) inputValue).size() + index;
                if (index >= 0) {
                    return ((List) inputValue).get(index);
                }
            }
        }
        return null;
    }
}
