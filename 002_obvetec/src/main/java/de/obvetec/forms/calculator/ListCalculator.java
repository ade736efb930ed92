package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the list value of an input of its parameters.
 * <p/>
 * If only one input parameter is allowed, then this is converted to a list,
 * if it is no "list" yet. This makes it to a list with exactly one element
 * with the already calculated (and converted) value of that input calculator.
 * <p/>
 * If more than calculator is present, the calculated value will be pushed to
 * the result list. If the value is again a list, then all elements of this list
 * will be pushed to the result list as single element and in order of the elements.
 *
 *
 */
public class ListCalculator<E> extends InputCalculator<List<E>> {

    @Override
    public List<E> getValue(DataContext currentComponent) {
        List<E> result = new ArrayList<E>();
        for (Calculator calculator : getAllCalculators()) {
            Object value = calculator.getValue(currentComponent);
            appendValue(result, value);
        }

        return result;
    }

    /**
     * Nested lists are flattened recursively in element order, and nulls at any depth are dropped.
     * For example, [1, [2, null, [3]]] gives [1, 2, 3]. The cast does not check element types.
     */
    private void appendValue(List<E> result, Object value) {
        if (value instanceof List) {
            for (Object elem : (List)value) {
                appendValue(result, elem);
            }
        } else if (value != null) {
            result.add((E)value);
        }
    }

}
