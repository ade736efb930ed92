/*
 * Produces a RepeatModifier containing one delete-row action at the position given by a parameter.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.RepeatModifier;

public class DeleteRowCalculator extends AbstractModifyRepeatCalculator {

	public static final String PARAM_POSITION = "position";

	@Override
	public RepeatModifier getValue(DataContext dataContext) {
		Number position = this.getPositionParameter(dataContext);
		// A missing position becomes -1 before it is handed to the DELETE_ROW action.
		int pos = position == null ? -1 : position.intValue();
		RepeatModifier deleteModifier = new RepeatModifier();
		deleteModifier.addModification(RepeatModifier.Action.DELETE_ROW, pos);
		return deleteModifier;
	}
}
