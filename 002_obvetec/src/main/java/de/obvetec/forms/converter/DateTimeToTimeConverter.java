package de.obvetec.forms.converter;

import de.obvetec.forms.type.Time;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * converts a Date (including date and time) into a {@link de.obvetec.forms.type.Time}
 * this is a partial converter. it does not change any date information from original
 * date value.
 * 
 *
 */
public class DateTimeToTimeConverter extends TimeToTimeConverter implements PartialComponentValueConverter<Date,Time> {

    /**
     * converts only the time part of passed time object to date, changes no date information from the currently existing date instance.
     * @param outputValue the time value
     * @param currentValue the current date value (may be null)
     * @param locale the locale for conversion
     * @return the date with the converted time
     * @throws ValidatorException if the time could not be converted
     */
    public Date convertToValue(Time outputValue, Date currentValue, Locale locale) throws ValidatorException {
        // An empty time keeps the current value unchanged, even when it is null.
        if (outputValue.isEmpty()) {
            return currentValue;
        }
        // Without a current value the calendar starts at now, so the date part is today.
        Calendar cal = Calendar.getInstance();
        if (currentValue != null) {
            cal.setTime(currentValue);
        }
        return setConvertedTime(outputValue, cal);
    }

}
