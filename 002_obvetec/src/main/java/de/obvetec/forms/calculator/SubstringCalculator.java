package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;

/**
 * calculates a substring of the first input calculator's value (e.g. a field value).
 * input parameters are the substring's starting and ending indexes (fe:start, fe:end).
 * 
 * @param fe:start (OPTIONAL) 0-based index of the first character - inclusive
 * @param fe:end (OPTIONAL) 0-based index of the last character - exclusive
 * 
 * if <start> is omitted, it will be used as if its value was 0.
 * if <end> is omitted, it will be used as if its value was "inf".
 * 
 * if the input value is <code>null</code>, or <end> is less than <start>, <code>null</code> will be returned.
 */
public class SubstringCalculator
		extends InputCalculator<String>
{
	public static final String PARAM_START = "start";
	public static final String PARAM_END = "end";

	@Override
	public String getValue(DataContext currentComponent)
	{
		Calculator[] calculators = getInputCalculators(null);
		String str = null;
		if (calculators != null && calculators.length > 0) {
			// Only the first unnamed input is used. With no input the result is null.
			str = Strings.toString(calculators[0].getValue(currentComponent));
		}
		if (str != null) {
			int startIndex = Numbers.toInt(getParameterValue(PARAM_START, currentComponent, null), 0);
			// -1 marks an omitted end. Any negative end means "up to the end of the string".
			int endIndex = Numbers.toInt(getParameterValue(PARAM_END, currentComponent, null), -1);
			// A start or end beyond the length stops at the end of the string.
			int length = str.length();
			if (endIndex < 0) {
				str = str.substring(Math.min(startIndex, length));
			}
			else {
				// End before start gives null instead of an exception.
				if (endIndex < startIndex) {
					str = null;
				}
				else {
					str = str.substring(Math.min(startIndex, length), Math.min(endIndex, length));
				}
			}
		}
		return str;
	}
}
