package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.TimeComponent;

import java.util.Date;

/**
 * Calculates the time (hour, minute, second, millisecond) of a date value.
 * This calculator has the same logic as the {@link DatetimeCalculator},
 * but passes the resulting <code>Date</code> value through <code>TimeComponent.resetDate(Date)</code>
 * which removes all date parts except hour, minute, second, millisecond.
 * 
 * @see DatetimeCalculator
 * @see TimeComponent#resetDate(Date)
 * 
 * @return a Date representing the calculated time of day.
 */
public class TimeCalculator
		extends DatetimeCalculator
{
	@Override
	public Date getValue(DataContext currentComponent)
	{
		Date date = calculateDate(currentComponent);
		// The date is calculated as in DatetimeCalculator. Only hour, minute, second and
		// millisecond survive resetDate.
		return TimeComponent.resetDate(date);
	}
}
