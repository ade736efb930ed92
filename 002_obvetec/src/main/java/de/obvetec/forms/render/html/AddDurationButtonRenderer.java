/*
 * Increment/decrement button for date components that moves a date by a parsed duration. Increment
 * and decrement use the same duration, with decrement using its inverse. The optional "bc"
 * parameter names a business calendar; when one is loaded, date arithmetic goes through the
 * calendar instead of plain duration addition.
 */
package de.obvetec.forms.render.html;

import de.obvetec.calendar.BusinessCalendar;
import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Date;

public class AddDurationButtonRenderer extends AbstractIncDecButtonRenderer<Date, Duration> {

	private static final String BUTTON_STYLE_PREFIX = "fe_add_duration_button";
	public static final String PARAM_DURATION = "duration";
	public static final String PARAM_BC = "bc";
	
	private BusinessCalendar bc;
	
	@Override
	protected AbstractIncDecButtonRenderer<Date, Duration>.IncDecButtonRendererParameterConfiguration createParameterConfiguration() {
		return new IncDecButtonRendererParameterConfiguration() {

			@Override
			public void setParameter(String name, String value) throws DefinitionException {
				// "bc" is resolved right away. An empty name leaves the calendar null, and a
				// ParseException while loading becomes a DefinitionException naming the calendar.
				if(name.equals(PARAM_BC)) {
					try {
						bc = getBusinessCalendar(value);
					} catch (ParseException e) {
						throw new DefinitionException("Error while loading business calendar \"" + value+"\"",e);
					}
				} else if (PARAM_DURATION.equals(name)) {
					// "duration" is also passed on as "button-value", so the base class's button
					// value comes from it.
					super.setParameter("button-value", value);
				}
				// Every parameter, including "bc" and "duration", is still passed on under its own
				// name.
				super.setParameter(name, value);
			}
			
		};
	}
	
	@Override
	protected Duration parseButtonValue(String value) throws Exception {
		// An empty string becomes null before parsing.
		Duration duration = DurationParser.parse(Strings.nullIfEmpty(value));
		return duration;
	}
	
	private BusinessCalendar getBusinessCalendar(String name) throws ParseException {
		if(!Strings.isEmpty(name))
			return BusinessCalendar.getInstance(name);
		else {
			return null;
		}
	}
	
	@Override
	protected Duration invertValue(Duration value) {
		return value.createInverseDuration();
	}
	
	@Override
	protected Date addValue(Date componentOutputValue, Duration duration) {
		// With no current value, the current date and time is the starting point.
		if(componentOutputValue == null) {
			componentOutputValue = new Date();
		}
		
		// For example, with a calendar loaded, adding one day goes through bc.add. Without one,
		// duration.addToDate is used.
		if(this.bc != null) {
			componentOutputValue = bc.add(componentOutputValue, duration);
		} else {
			componentOutputValue = duration.addToDate(componentOutputValue);
		}
		return componentOutputValue;
	}

    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.AbstractIncDecButtonRenderer#getIncImageClass()
     */
    @Override
    protected String getIncImageClass() {
        return BUTTON_STYLE_PREFIX + "_inc";
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.AbstractIncDecButtonRenderer#getDecImageClass()
     */
    @Override
    protected String getDecImageClass() {
        return BUTTON_STYLE_PREFIX + "_dec";
    }
}
