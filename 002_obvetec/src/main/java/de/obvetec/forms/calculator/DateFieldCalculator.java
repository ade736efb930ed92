/*
 * Extracts one calendar field, such as day, month or hour, from a date given by the first child
 * calculator. The static getChildDate helper turns that child's value into a Date and is also used
 * by DateFormatCalculator and DatetimeCalculator. It accepts a Date directly, parses any other
 * non-null value from its string form, and otherwise falls back to the current time or to null.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.DateFormatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calculator converts a Date or a String into an Integer within a given range.
 *
 */
public class DateFieldCalculator extends InputCalculator<Number> {

	private static final Logger logger = Logger.getLogger(DateFieldCalculator.class);
	
	/**
	 * Holds the Calendar field constant to read. It stays 0 unless a recognized field attribute
	 * value is set.
	 */
	private int field = 0;
	private boolean nullIfInputNull = false;
	
	public static final String ATTR_FIELD = "field";
	public static final String ATTR_NULL_IF_INPUT_NULL = "null-if-input-null";

	public void setAttribute(String name, String value) throws DefinitionException {
		super.setAttribute(name, value);
		
		if(ATTR_FIELD.equals(name)){
			// An unrecognized field value leaves the previously chosen field unchanged.
			if("day".equals(value)){
				this.field = Calendar.DATE;
			} else if("month".equals(value)){
				// Calendar.MONTH is zero-based, so a date in March yields 2. Calendar.DAY_OF_WEEK
				// yields 1 for Sunday.
				this.field = Calendar.MONTH;
			} else if("year".equals(value)){
				this.field = Calendar.YEAR;
			} else if("hour".equals(value)){
				this.field = Calendar.HOUR_OF_DAY;				
			} else if("minute".equals(value)){
				this.field = Calendar.MINUTE;				
			} else if("second".equals(value)){
				this.field = Calendar.SECOND;					
			} else if("day-of-week".equals(value)){
				this.field = Calendar.DAY_OF_WEEK;					
			}
		} else if(ATTR_NULL_IF_INPUT_NULL.equals(name)) {
			// Only the exact string "true" enables it. Any other value, including "TRUE", disables
			// it.
			this.nullIfInputNull = "true".equals(value);
		}
	}


	/**
	 * Returns the value (day/month/year/etc) of date. The <code>date</code> parameter
	 * can be a Date object or a string definition.
	 *
	 * @param currentComponent The identifier of the component for which the value should be calculated.
	 */
	@Override
	public Number getValue(DataContext currentComponent) {
		List<Calculator> childCalculators = this.getAllCalculators();

		// With null-if-input-null off, a missing or null input falls back to the current time
		// instead of producing null.
		Date date = getChildDate(currentComponent, childCalculators, !this.nullIfInputNull);
		if(date == null) {
			return null;
		}
		
		// The field is read in the default time zone and locale of Calendar.getInstance().
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);		
		return cal.get(field);




	}

	/**
	 * Returns the first child's value as a Date. If there are no children or the value is null, it
	 * returns the current time when createIfNull is set and null otherwise.
	 */
	static Date getChildDate(DataContext currentComponent, List<Calculator> childCalculators, boolean createIfNull) {
		if(childCalculators == null || childCalculators.size() == 0){
			return createIfNull ? new Date() : null;
		}

		// Only the first child calculator is evaluated. Any others are ignored.
		Object childValue = childCalculators.get(0).getValue(currentComponent);

		if(childValue instanceof Date){
			return (java.util.Date)childValue;
		} else if (childValue != null){
			// Values that are not Date objects are parsed from their toString form. A parse
			// failure is logged and rethrown unchecked.
			try {
				return DateFormatter.parse(1, childValue.toString());
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException("could not parse date from child calculator", e);
			}
		}

		return createIfNull ? new Date() : null;
	}
}
