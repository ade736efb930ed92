package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.RepeatModifier;

/**
 * Calculates a row modifier for an insert of a new row. Either the row
 * is inserted at the given position, which may be defined by calculator
 * or the field to be inserted is inserted at the end of the component
 * (if the component is repeatable), if the component is no repeat,
 * the row is created below.
 */
public class InsertRowCalculator extends AbstractModifyRepeatCalculator {
    /**
     * One shared instance is returned to every caller, so it must not be modified. Position -1
     * stands for appending at the end.
     */
    private static final RepeatModifier APPEND_MODIFIER = new RepeatModifier();
    public static final String PARAM_POSITION = "position";

    static {
        APPEND_MODIFIER.addModification(RepeatModifier.Action.CREATE_ROW, -1);
    }

    @Override
    public RepeatModifier getValue(DataContext dataContext) {
        Number position = getPositionParameter(dataContext);
        if (position == null) {
            return APPEND_MODIFIER;
        } else {
            // A new modifier is built on each call because the position varies.
            RepeatModifier insertModifier = new RepeatModifier();
            insertModifier.addModification(RepeatModifier.Action.CREATE_ROW, position.intValue());
            return insertModifier;
        }
    }


}
