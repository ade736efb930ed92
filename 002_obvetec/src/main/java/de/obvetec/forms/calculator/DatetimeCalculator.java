package de.obvetec.forms.calculator;

import de.obvetec.calendar.BusinessCalendar;
import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calculator converts a Date, Strings or Longs into a Date.
 */
public class DatetimeCalculator extends InputCalculator<Date> {

	private static final Logger logger = Logger.getLogger(DatetimeCalculator.class);

	public static final String ATTR_OFFSET = "offset";
	public static final String ATTR_BC = "bc";
	public static final String ATTR_BCMODE = "bc-mode";
	public static final String ATTR_NULL_IF_INPUT_NULL = "null-if-input-null";


	private Duration defaultOffset = null;
	private BusinessCalendar defaultCalendar = null;
	private boolean jumpToNext = false;
	private boolean nullIfInputNull = false;

	public void setAttribute(String name, String value) throws DefinitionException {
		// Offset and bc attributes are parsed at definition time, so bad values surface as
		// DefinitionException.
		super.setAttribute(name, value);

		if(ATTR_OFFSET.equals(name)){
			this.defaultOffset = this.parseDuration(value);
		} else if(ATTR_BC.equals(name)){
			this.defaultCalendar = this.parseBC(value);
		} else if(ATTR_BCMODE.equals(name)){
			// Any other bc-mode value turns jump-to-next off.
			this.jumpToNext = "jump-to-next".equals(value);
		} else if(ATTR_NULL_IF_INPUT_NULL.equals(name)) {
			this.nullIfInputNull = "true".equals(value);
		}
	}

	private BusinessCalendar parseBC(String value) throws DefinitionException {
		try {
			return BusinessCalendar.getInstance(value);
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
			throw new DefinitionException("invalid business calendar configuration");
		}
	}

	private Duration parseDuration(String value) throws DefinitionException {
		try {
			return DurationParser.parse(value);
		} catch (ParseException pe) {
			throw new DefinitionException("invalid format for offset", pe);
		}
	}

	public void setOffset(Duration offset) {
		this.defaultOffset = offset;
	}

	public void setCalendar(BusinessCalendar calendar) {
		this.defaultCalendar = calendar;
	}

	public void setJumpToNext(boolean jumpToNext) {
		this.jumpToNext = jumpToNext;
	}

	/**
	 * Returns the datetime or current date, if no inputs were defined.
	 *
	 * @param currentComponent The identifier of the component for which the value should be calculated.
	 */
	@Override
	public Date getValue(DataContext currentComponent) {
		return calculateDate(currentComponent);
	}

	/**
	 * Calculates the date of the first input and adds the offset, using the business calendar if set.
	 *
	 * @param currentComponent the current component
	 * @return the calculated date, or <code>null</code> if there is no input and null-if-input-null is set
	 */
	protected final Date calculateDate(DataContext currentComponent){

		// Unnamed inputs give the base date. Inputs named offset and bc override the defaults on
		// each call.
		List<Calculator> childCalculators = this.getInputCalculatorsAsList(null);
		Date date = DateFieldCalculator.getChildDate(currentComponent, childCalculators, !this.nullIfInputNull);
		if(date == null){
			return null;
		}

		Calculator[] offsetCalculators = this.getInputCalculators(ATTR_OFFSET);
		Calculator[] bcCalculators = this.getInputCalculators(ATTR_BC);

		String offsetValue = getCalculatorStringValue(offsetCalculators, null, currentComponent);
		String bcValue = getCalculatorStringValue(bcCalculators, null, currentComponent);

		Duration offset = null; 
		BusinessCalendar calendar = null;
		try {
			// Runtime values are parsed on every call, and a parse failure surfaces as a
			// RuntimeException without a message.
			offset	= offsetValue == null ? this.defaultOffset : this.parseDuration(offsetValue);
			calendar = bcValue == null ? this.defaultCalendar : this.parseBC(bcValue);
		} catch (DefinitionException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(); //shouldn't happen. The calculator must be configured correctly 
		}
		if(offset != null){
			// Without a calendar, or in jump-to-next mode, the duration adds itself, with the
			// possibly null calendar passed along. Otherwise the calendar performs the addition.
			if(calendar == null || this.jumpToNext){
				date = offset.addToDate(date, calendar);
			} else {
				date = calendar.add(date, offset);
			}
		}

		return date;
	}

	/**
	 * The default applies only when there are no calculators. Otherwise only the first
	 * calculator's value counts.
	 */
	protected static String getCalculatorStringValue(Calculator[] calculators, String defaultValue, DataContext currentComponent) {
		if(calculators == null){
			return defaultValue;
		}
		return Strings.toString(calculators[0].getValue(currentComponent));
	}
}
