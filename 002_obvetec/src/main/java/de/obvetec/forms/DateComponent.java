package de.obvetec.forms;

import java.util.Calendar;
import java.util.Date;

/**
 * Component for a date without time of day; the time part of every value is reset to 0:00:00.
 */
public class DateComponent extends FormComponent<Date> {
	public DateComponent(String localName) {
		super(localName);
	}

	/**
	 * Returns a copy of the date at 0:00:00.000 in the default time zone, or null for null.
	 */
	public static Date resetTime(Date date) {
		if (date == null) {
			return null;
		}
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	@Override
	public void setValue(Date value) {
		super.setValue(resetTime(value));
	}

	@Override
	public void submitValue(Date value) {
		super.submitValue(resetTime(value));
	}
}
