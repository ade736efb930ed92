/*
 * Supplies the number handling a step button relies on: its text is parsed as a double, negated to
 * invert it, and added to the current value, or used alone when that is null.
 */
package de.obvetec.forms.render.html;

import de.obvetec.util.Numbers;

public class IncrementButtonRenderer extends AbstractIncDecButtonRenderer<Number, Number> implements ReadonlyRenderer {

	@Override
	protected Number parseButtonValue(final String value) {
		return Double.parseDouble(value);
	}

	@Override
	protected Number invertValue(final Number value) {
		return -value.doubleValue();
	}

	@Override
	protected Number addValue(final Number componentOutputValue, final Number addValue) {
		if (componentOutputValue == null) { // XXX is needed?
			return addValue;
		}
		return Numbers.add(componentOutputValue, addValue);
	}

}
