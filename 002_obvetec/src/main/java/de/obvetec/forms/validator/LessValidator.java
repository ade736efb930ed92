package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;

/**
 * Tests whether a component value is less than a reference value,
 * or less than or equal to it if the <code>orEqual</code> property
 * is set to true. Otherwise a ValidatorException is thrown.
 * For single comparison only.
 */
public class LessValidator extends GreaterValidator {
    /**
     * Reuses GreaterValidator's setters and reference lookup. Only the comparison direction
     * differs.
     */
    public LessValidator() {
    }
   
    /**
     * @param compareValueCalculator calculator for the value to compare with.
     * @param includeBorder determine whether the border value is valid or not.
     */
    public LessValidator(Calculator compareValueCalculator, boolean includeBorder) {
        super(compareValueCalculator, includeBorder);
    }

    protected void doCompare(Object value, Object compareValue, boolean includeBorders, DataContext component) throws ValidatorException {
        // The reference is the upper bound, with no lower bound. orEqual decides whether an equal
        // value passes.
        BetweenValidator.validateComparable((Comparable) value, null, (Comparable) compareValue, includeBorders, component, this);
    }
}
