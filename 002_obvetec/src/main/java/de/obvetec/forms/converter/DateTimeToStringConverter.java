/*
 * Formats and parses dates that carry both a date and a time of day. Output uses
 * DateFormatter.format with the inherited outputFormatType, which the constructor sets to
 * DateFormat.DEFAULT unless an output-format parameter changes it. Parsing first tries the default
 * style; on failure parseDateAndTime splits the text and hands the parts to DateToStringConverter
 * and TimeToStringConverter.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.DateComponent;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * converts a Date object with date and time information to a string representation.
 * if a output-format except the defaults (long, medium or short) is
 * used, the class uses {@link java.text.SimpleDateFormat} for
 * formatting. the syntax of the format string is described in the {@link java.text.SimpleDateFormat}dateformat
 * documentation.
 * 
 */
public class DateTimeToStringConverter extends DateToStringConverter {
    
    private static final I18n i18n = I18n.getInstance(DateTimeToStringConverter.class);

    /**
     * An instance field that serves both as the starting format type and as the fixed style for
     * parsing, so an output-format parameter changes output but not parsing.
     */
    private final int TIME_STYLE = DateFormat.DEFAULT;
    
    public DateTimeToStringConverter() {
        this.outputFormatType = TIME_STYLE;    
    }
    
    @Override
    protected String formatByType(Date value, Locale locale) {
        // Overrides the parent's date-only formatting so that the time is included in the output.
        return DateFormatter.format(outputFormatType, locale, value);
    }

    @Override
    public Date convertToValue(String outputValue, Locale locale) throws ValidatorException {
        if (Strings.isWhite(outputValue)) {
            return null;
        } else {
            try {
                return DateFormatter.parse(TIME_STYLE, locale, outputValue);
            } catch (ParseException pe) {
                // Fallback parse; a null result means the parts could not be read, and the user
                // gets a message showing EXAMPLE_DATE in the default style.
                Date result = parseDateAndTime(outputValue, locale);
                if (result != null) {
                    return result;
                }
                throw new ValidatorException(null, 
                        i18n.message("invalidFormat", DateFormatter.format(TIME_STYLE, locale, EXAMPLE_DATE)), pe);
            }
        }
    }
    
    private Date parseDateAndTime(String outputValue, Locale locale) {
        String dateStr = null;
        String timeStr = null;
        // The last space before the first colon separates the date from the time. For "31.12.1970
        // 14:30" the colon is at index 13 and the space before it at 10, giving date "31.12.1970"
        // and time "14:30". Text without a colon is date only, and a colon with no space before it
        // means time only.
        int splitPos = outputValue.indexOf(':');
        if (splitPos > 0) {
            splitPos = outputValue.lastIndexOf(' ',splitPos);
            if (splitPos > -1) {
                dateStr = outputValue.substring(0, splitPos);
                timeStr = outputValue.substring(splitPos + 1);
            } else {
                timeStr = outputValue;
            }
        } else {
            dateStr = outputValue;
        }
        try {
            Date date = new DateToStringConverter().convertToValue(dateStr, locale);
            Date time = new TimeToStringConverter().convertToValue(timeStr, locale);
            if (date == null) {
                // Time-only input is applied to the current day.
                date = new Date();
            }
            if (time == null) {
                // Date-only input gets its time of day cleared through DateComponent.resetTime.
                date = DateComponent.resetTime(date);
            } else {
                Calendar dateCal = Calendar.getInstance();
                Calendar timeCal = Calendar.getInstance();
                dateCal.setTime(date);
                timeCal.setTime(time);
                // Copies hour, minute, second and millisecond from the parsed time onto the parsed
                // date, keeping its year, month and day.
                dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                dateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
                dateCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));
                date = dateCal.getTime();
            }
            return date;
        } catch (Exception e) {
            // Any failure in either part is reported as null, so convertToValue raises its own
            // ValidatorException with the example format.
            return null;
        }
    }

}
