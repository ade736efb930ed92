/*
 * Maps a Date to a Time holding hour, minute and second, and maps it back. The reverse path writes
 * those fields into a non-lenient Calendar for the current date and forces evaluation after each
 * one. An out-of-range or missing field therefore surfaces as a ValidatorException carrying that
 * field's message.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.type.Time;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class TimeToTimeConverter implements ComponentConverter<Date, Time> {
    private static final Logger logger = Logger.getLogger(TimeToTimeConverter.class);
    private static final I18n i18n = I18n.getInstance(TimeToTimeConverter.class);
    /**
     * These messages are built once per converter instance and reused for every failed conversion.
     */
    private final Message MSG_INVALID_HOUR = i18n.message("invalidHour", new Object[0]);
    private final Message MSG_INVALID_MINUTE = i18n.message("invalidMinute", new Object[0]);
    private final Message MSG_INVALID_SECOND = i18n.message("invalidSecond", new Object[0]);

    @Override
    public Time convertToOutput(Date value, Locale locale) {
        if (value == null) return null;
        // Uses the default time zone. Only the 24-hour clock fields are copied; the date part and
        // milliseconds are dropped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        Time time = new Time();
        time.setHour(cal.get(Calendar.HOUR_OF_DAY));
        time.setMinute(cal.get(Calendar.MINUTE));
        time.setSecond(cal.get(Calendar.SECOND));
        return time;
    }

    @Override
    public Date convertToValue(Time outputValue, Locale locale) throws ValidatorException {
        if (outputValue.isEmpty()) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        return setConvertedTime(outputValue, cal);
    }

    /**
     * The date part and milliseconds stay as they are in the given calendar; with the fresh
     * Calendar from convertToValue, that means today's date and the current milliseconds.
     */
    protected Date setConvertedTime(Time inputValue, Calendar cal) throws ValidatorException {
        cal.setLenient(false);
        try {
            // A null hour makes intValue throw, which is also reported as an invalid hour. An hour
            // of 25 fails at getTimeInMillis because the calendar is non-lenient.
            cal.set(Calendar.HOUR_OF_DAY, inputValue.getHour().intValue());
            // force evaluation
            cal.getTimeInMillis();
        } catch (RuntimeException re) {
            throw handleException(re, MSG_INVALID_HOUR);
        }
        try {
            cal.set(Calendar.MINUTE, inputValue.getMinute().intValue());
            cal.getTimeInMillis();
        } catch (RuntimeException re) {
            throw handleException(re, MSG_INVALID_MINUTE);
        }
        try {
            // seconds default to 0 when not given
            cal.set(Calendar.SECOND, ((inputValue.getSecond() != null) ? inputValue.getSecond().intValue() : 0));
            return cal.getTime();
        } catch (RuntimeException re) {
            throw handleException(re, MSG_INVALID_SECOND);
        }

    }

    /**
     * Returns the exception rather than throwing it, so each catch block can write throw
     * handleException(...) and the compiler sees that the block ends there.
     */
    private ValidatorException handleException(RuntimeException re, Message invalidMsg) throws ValidatorException {
        if (logger.isDebugEnabled()) logger.debug(re.getMessage(), re);
        return new ValidatorException(invalidMsg);
    }
}
