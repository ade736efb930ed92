package de.obvetec.forms.converter;

import de.obvetec.forms.type.Day;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * converts a Date (including date and time) into a {@link de.obvetec.forms.type.Day}
 * this is a partial converter
 * 
 *
 */
public class DateTimeToDayConverter extends DateToDayConverter implements PartialComponentValueConverter<Date,Day> {

    /**
     * An empty day keeps the current value, including its time of day.
     */
    public Date convertToValue(Day outputValue, Date currentValue, Locale locale) throws ValidatorException {
        if (outputValue.isEmpty()) {
            return currentValue;
        }
        // Without a current value the calendar starts at now, so the result carries the current
        // time of day.
        Calendar cal = Calendar.getInstance();
        if (currentValue != null) {
            cal.setTime(currentValue);
        }
        return setConvertedDay(outputValue, cal);
    }

}
