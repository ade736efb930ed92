/*
 * Base for calculators yielding a RepeatModifier; offers the "position" parameter as a Number,
 * using null as the default.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.RepeatModifier;

public abstract class AbstractModifyRepeatCalculator extends InputCalculator<RepeatModifier> {

    public static final String PARAM_POSITION = "position";

    public Number getPositionParameter(DataContext dataContext) {
        return getParameterValueAsNumber(PARAM_POSITION, dataContext, null);
    }
}
