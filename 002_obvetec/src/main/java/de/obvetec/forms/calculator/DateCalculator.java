package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DateComponent;

import java.util.Date;

/**
 * Calculator converts a Date, Strings or Longs into a Date.
 * The time part of the date is reset to 0:0:0.
 * @see DatetimeCalculator
 * @see DateComponent
 */
public class DateCalculator extends DatetimeCalculator {

	/**
	 * Returns the datetime or current date, if no inputs were defined.
	 * 
	 * @param currentComponent The identifier of the component for which the value should be calculated.
	 */
	@Override
	public Date getValue(DataContext currentComponent) {
		// Same date as DatetimeCalculator, with the offset applied before the time is cleared.
		Date date = calculateDate(currentComponent);
		
		return DateComponent.resetTime(date);
	}
}
