package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.List;

public abstract class AbstractBooleanCalculator extends InputCalculator<Boolean> {

    /**
     * Interprets boolean inputs one by one so evaluation can stop early.
     */
    protected interface InputInterpreter {

	/**
	 * Next value to handle for interpretation
	 * @param value the current value
	 * @return the state of this interpreter or null if the interpretation requires the next input value
	 */
	public Boolean nextValue(final boolean value);

	/**
	 * The calculation result
	 * @return the result
	 */
	public boolean getResult();
    }

    /**
     * Calculators after the one that settles the result are never evaluated. With no calculators
     * the result comes from getResult alone.
     */
    public Boolean getValue(DataContext currentComponent) {
        List<Calculator> calculators = getAllCalculators();
        InputInterpreter interpreter = createInputInterpreter();
        for (Calculator calculator : calculators) {
            boolean inputValue = convertInputValue(calculator.getValue(currentComponent));
            Boolean result = interpreter.nextValue(inputValue);
            if (result != null) {
                return  result;
            }
        }
        return interpreter.getResult();
    }

    protected abstract InputInterpreter createInputInterpreter();

    /**
     * null counts as false. Strings match true/yes or false/no, ignoring case. Anything else, e.g.
     * "1", throws.
     */
    protected static boolean convertInputValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        if (value == null) {
            return false;
        }
        String valueSting = value.toString();
        if ("true".equalsIgnoreCase(valueSting) ||
                "yes".equalsIgnoreCase(valueSting)) {

            return true;
        } else if ("false".equalsIgnoreCase(valueSting) ||
                "no".equalsIgnoreCase(valueSting)) {

            return false;
        }
        throw new IllegalArgumentException("input value '"+ value +"' is not a boolean value");
    }
}
