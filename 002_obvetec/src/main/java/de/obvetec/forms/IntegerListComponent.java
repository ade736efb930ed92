/*
 * Integer list component: Number elements go through Numbers.integerValue, anything else is parsed
 * from its toString, so "12" becomes 12 and "x" throws NumberFormatException.
 */
package de.obvetec.forms;

import de.obvetec.util.Numbers;

public class IntegerListComponent extends AbstractListComponent<Integer> {

    public IntegerListComponent(String localName) {
        super(localName);
    }

    @Override
    protected Integer convertElement(Object element) {
        if (element instanceof Number) {
            return Numbers.integerValue((Number) element);
        }
        return Integer.valueOf(element.toString());
    }
}
