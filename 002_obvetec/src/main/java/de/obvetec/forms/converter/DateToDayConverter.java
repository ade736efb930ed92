package de.obvetec.forms.converter;

import de.obvetec.forms.type.Day;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * converter to convert a date into a day value.
 * 
 *
 */
public class DateToDayConverter implements ComponentConverter<Date,Day> {
    
    private static final I18n i18n = I18n.getInstance(DateToDayConverter.class);

    public Day convertToOutput(Date value, Locale locale) {
        // A null date gives null, not an empty Day.
        if (value == null) {
            return null;
        }
        Day day = new Day();
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        day.setDay(cal.get(Calendar.DAY_OF_MONTH));
        day.setMonth(cal.get(Calendar.MONTH) + 1); // +1 because month is interpreted 0-based, but entered 1 based
        day.setYear(cal.get(Calendar.YEAR));
        return day;
    }

    public Date convertToValue(Day outputValue, Locale locale) throws ValidatorException {
        // An empty day gives null.
        if (outputValue.isEmpty()) {
            return null;
        }
        // A fresh calendar keeps the current time of day; only day, month and year are replaced.
        Calendar cal = Calendar.getInstance();
        return setConvertedDay(outputValue, cal);
    }
    
    /**
     * Order matters: the calendar is made non-lenient and the day set to 1 first, so moving from a
     * 31st to a shorter month such as month 2 cannot fail on a day that does not exist. Year,
     * month and day are each checked in turn so the error names the wrong field.
     */
    protected Date setConvertedDay(Day outputValue, Calendar cal) throws ValidatorException {
        cal.setLenient(false);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
        /*
         * validate year
         */
        try {
            cal.set(Calendar.YEAR, outputValue.getYear());
            // Forces the non-lenient calendar to compute its fields, which throws for out-of-range
            // values.
            cal.getTimeInMillis();
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new ValidatorException(i18n.message("invalidYear"));
        } catch (IllegalArgumentException iae) {
            throw new ValidatorException(i18n.message("invalidYear"));
        }
        
        /*
         * validate month (month starts with 1)
         * 
         * catching ArrayIndexOutOfBoundsException is not necessary as the calendar is not lenient.
         * (see javadoc of ArrayIndexOutOfBoundsException)
         * but this is done for symmetry to Year.
         */
        try {
            // Model months run 1 to 12, Calendar months 0 to 11; entered month 2 becomes FEBRUARY
            // (1).
            cal.set(Calendar.MONTH, outputValue.getMonth() - 1);
            cal.getTimeInMillis(); // NOPMD ignore warning getTimeInMillis() does not have any effect but validates input.
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new ValidatorException(i18n.message("invalidMonth"));
        } catch (IllegalArgumentException iae) {
            throw new ValidatorException(i18n.message("invalidMonth"));
        }
        
        /*
         * validate day
         * 
         * catching ArrayIndexOutOfBoundsException is not necessary as the calendar is not lenient.
         * (see javadoc of ArrayIndexOutOfBoundsException)
         * but this is done for symmetry to Year.
         */
        try {
            // The day is checked against the month and year just set, so 29 in month 2 of a
            // non-leap year is rejected.
            cal.set(Calendar.DAY_OF_MONTH, outputValue.getDay());
            return cal.getTime();
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new ValidatorException(i18n.message("invalidDay"));
        } catch (IllegalArgumentException iae) {
            throw new ValidatorException(i18n.message("invalidDay"));
        }
    }

}
