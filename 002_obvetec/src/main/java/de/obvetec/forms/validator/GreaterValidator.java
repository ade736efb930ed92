package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;

import java.util.List;

/**
 * Compare reference value with component value. Throws a validation exception if
 * component value is not greater than the given reference value. To define the
 * reference use the {#setValue(Object)} method or add any PrecondtionProcessor
 * to result in a reference value. If a precondition returns a result the
 * reference value will be ignored.
 */

public class GreaterValidator extends UnnamedCalculatorValidator {
	public static final String PARAM_OR_EUQAL = "or-equal";

	private String compareString;
	private Object compareValue;
	private boolean includeBorders = false;

	public GreaterValidator() {
	}

	/**
	 * @param compareValueCalculator
	 *            Calculator to calculate the value to compare with.
	 * @param includeBorder
	 *            determine whether the border value is valid or not.
	 */

	public GreaterValidator(Calculator compareValueCalculator, boolean includeBorder) {
		setCompareValueCalculator(compareValueCalculator);
		setOrEqual(includeBorder);
	}

	public void setValue(String value) {
		compareString = value;
	}

	public void setValue(Object value) {
		compareValue = value;
	}

	/**
	 * whether the validator allow bordercases or not.
	 */

	public void setOrEqual(boolean includeBorders) {
		this.includeBorders = includeBorders;
	}

	/**
	 * whether the validator allow bordercases or not.
	 */

	public void setOrEqual(String includeBorders) {
		this.includeBorders = "true".equalsIgnoreCase(includeBorders);
	}

	public void setCompareValueCalculator(Calculator calculator) {
		// The calculator is registered under a null name, as the unnamed input.
		addInputCalculator(null, calculator);
	}

	/**
	 * @see de.obvetec.forms.validator.Validator#validate(DataContext,List)
	 */
	protected void validate(DataContext component, List<Object> preconditions)
			throws ValidatorException {
		// Reference sources are the fixed value, the first precondition result and the unparsed
		// string. The class comment says a precondition result overrides the fixed value.
		Object compareValue = getReferenceValue(this.compareValue, preconditions
				.size() > 0 ? preconditions.get(0) : null, compareString, component);
		Object value = null;
		if (component != null) {
			value = component.getValue();
		}
		// Null values pass this check. Non-Comparable values raise ClassCastException, not a
		// validation failure.
		if ((value != null && !(value instanceof Comparable))
				|| (compareValue != null && !(compareValue instanceof Comparable))) {
			throw new ClassCastException("values are not comparable");
		}
		doCompare(value, compareValue, includeBorders, component);
	}

	/**
	 * Subclasses override this to choose which bound the reference value is.
	 */
	protected void doCompare(Object value, Object compareValue,
			boolean includeBorders, DataContext component) throws ValidatorException {
		// The reference is the lower bound, with no upper bound. includeBorders decides whether an
		// equal value passes.
		BetweenValidator.validateComparable((Comparable) value, (Comparable) compareValue,
				null, includeBorders, component, this);
	}

}
