package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.naming.HierarchicName;

/**
 * Calculates the {@link de.obvetec.forms.DataContext#getFirstValue()}} of the component
 * from the definiotn of the {@link HierarchicName}.
 * <p/>
 * This calculator could be used if any component is used to calculate a value,
 * e.g. if the "isLeaf()" is false and the value is a list of many values of data components.
 *
 */
public class FirstValueCalculator extends ComponentCalculator<Object> {

    public FirstValueCalculator() {
    }

    public FirstValueCalculator(HierarchicName componentName) {
        super(componentName);
    }

    /**
     * Gives null when the referred component cannot be resolved. Otherwise only its first value is
     * returned, even when the component holds many.
     */
    @Override
    public Object getValue(DataContext currentComponent) {
        DataContext component = getReferredComponent(currentComponent);
        if (component == null) {
            return null;
        }

        return component.getFirstValue();
    }
}
