/*
 * Concatenates the values of all input calculators in order into one string.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.List;

public class ConcatCalculator extends InputCalculator<String> {

	@Override
	public String getValue(DataContext currentComponent) {
        StringBuilder result = new StringBuilder();
        for(Calculator calculator : getAllCalculators()) {
        	Object value = calculator.getValue(currentComponent);
        	appendValue(result, value);
        }
        return result.toString();
	}

	/**
	 * Lists are flattened recursively and null elements are skipped. For example, inputs "a", [1,
	 * null, [2]] and null give "a12".
	 */
	private void appendValue(StringBuilder result, Object value) {
		if(value instanceof List) {
			for(Object elem : (List<?>) value) {
				appendValue(result, elem);
			}
		} else {
	    	if(value!=null) {
	    		result.append(value);
	    	}
		}
	}
}
