package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.DateFormatter;

import java.util.Date;
import java.util.List;

public class DateFormatCalculator extends InputCalculator<String> {

	public static final String ATTR_PATTERN = "pattern";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_NULL_IF_INPUT_NULL = "null-if-input-null";
	/**
	 * The format pattern, used if no style is set.
	 */
	private String pattern;

	/**
	 * The style of the date: 1 = long, 2 = medium, 3 = short, 0 = not set.
	 */
	private int style;

	private static final int TYPE_BOTH = 0;
	private static final int TYPE_DATE = 1;
	private static final int TYPE_TIME = 2;
	private int type = TYPE_BOTH;
	private boolean nullIfInputNull = false;

	public void setAttribute(String name, String value) throws DefinitionException {
		super.setAttribute(name, value);

		if(ATTR_PATTERN.equals(name)){
			this.pattern = value;
		} else if(ATTR_STYLE.equals(name)){
			// Names are case-insensitive. Otherwise a number is accepted, e.g. "2" acts like
			// medium; anything else fails the definition with IllegalArgumentException.
			if("long".equalsIgnoreCase(value)) {
				this.style = 1;
			} else if("medium".equalsIgnoreCase(value)) {
				this.style = 2;
			} else if("short".equalsIgnoreCase(value)) {
				this.style = 3;
			} else {
				try {
					this.style = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Unknown date style: \"" + value + "\"!");
				}
			}
		} else if (ATTR_TYPE.equals(name)) {
			if("date".equalsIgnoreCase(value)) {
				this.type = TYPE_DATE;
			} else if ("time".equalsIgnoreCase(value)) {
				this.type = TYPE_TIME;
			} else {
				// Any unrecognised type formats both date and time.
				this.type = TYPE_BOTH;
			}
		} else if(ATTR_NULL_IF_INPUT_NULL.equals(name)) {
			this.nullIfInputNull = "true".equals(value);
		}
	}

	/**
	 * Returns the date formatted by the configured style or pattern. The <code>date</code> parameter
	 * can be a Date object or a string definition.
	 *
	 * @param currentComponent The identifier of the component for which the value should be calculated.
	 */
	public String getValue(DataContext currentComponent) {
		List<Calculator> childCalculators = this.getAllCalculators();

		Date date = DateFieldCalculator.getChildDate(currentComponent, childCalculators, !this.nullIfInputNull);
		if(date == null){
			return null;
		}

		// A style wins over a pattern; with neither set, the result is null.
		if(this.style != 0) {
			switch(this.type) {
			case TYPE_BOTH :
				return DateFormatter.format(this.style, currentComponent.getLocale(), date);
			case TYPE_DATE :
				return DateFormatter.formatDate(this.style, currentComponent.getLocale(), date);
			case TYPE_TIME :
				return DateFormatter.formatTime(this.style, currentComponent.getLocale(), date);
			}
		} else if(this.pattern != null) {
			return DateFormatter.format(this.pattern, currentComponent.getLocale(), date);
		}

		return null;
	}
}
