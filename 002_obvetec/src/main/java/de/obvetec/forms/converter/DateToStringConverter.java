/*
 * Formats dates as text in a configurable style and parses text back into dates. The output-format
 * parameter picks a DateFormat style (long, medium or short) or, for any other value, a pattern
 * passed to DateFormatter. Parsing ignores that setting: it tries DateFormatter.parseDateFormats
 * from LONG, then a day-and-month pattern without a year. DateTimeToStringConverter reuses this
 * through formatByType and outputFormatType.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * converts a Date object to a string representation.
 * if a output-format except the defaults (long, medium or short) is
 * used, the class uses {@link java.text.SimpleDateFormat} for
 * formatting. the syntax of the format string is described in the {@link java.text.SimpleDateFormat}dateformat
 * documentation.
 * 
 */
public class DateToStringConverter implements ConfigurableComponentConverter<Date,String> {
    
    private static final I18n i18n = I18n.getInstance(DateToStringConverter.class);

    static {
        // Holds December 31, 1970 (month 11 is December because Calendar months start at 0) with
        // the current time of day kept, and serves as the sample in error messages.
        Calendar example = new GregorianCalendar();
        example.set(1970, 11, 31);
        EXAMPLE_DATE = example.getTime();
    }
    
    public static final Date EXAMPLE_DATE;
    
    private String outputFormat=null;
    /**
     * -1 marks that outputFormat holds a custom pattern; any value above -1 is a DateFormat style.
     */
    protected int outputFormatType = DateFormat.LONG;
    
    public static final String PARAM_OUTPUT_FORMAT = "output-format"; 
    
    public DateToStringConverter() {
    }
    
    /**
     * Names other than output-format are ignored without error. Style names compare
     * case-insensitively, so "SHORT" works; any other value, null included, becomes the custom
     * pattern.
     */
    public void setParameter(String name, String value) {
        if(PARAM_OUTPUT_FORMAT.equals(name)) {
            if("long".equalsIgnoreCase(value)) {
                this.outputFormatType = DateFormat.LONG;
            } else if("medium".equalsIgnoreCase(value)) {
                this.outputFormatType = DateFormat.MEDIUM;
            } else if("short".equalsIgnoreCase(value)) {
                this.outputFormatType = DateFormat.SHORT;
            } else {
                // From here on convertToOutput routes through DateFormatter.format with the stored
                // pattern instead of formatByType.
                this.outputFormatType = -1;
                this.outputFormat=value;
            }
        }
    }
    
    public String convertToOutput(Date value, Locale locale) {
        if(value==null) {
            return null;
        }
        else {
            if(this.outputFormatType>-1) {
                return formatByType(value, locale);
            }
            else {
                return DateFormatter.format(this.outputFormat, locale, value);
            }
        }
    }
    
    protected String formatByType(Date value, Locale locale) {
        return DateFormatter.formatDate(this.outputFormatType, locale, value);
    }

    public Date convertToValue(String outputValue, Locale locale) throws ValidatorException {
        if (Strings.isWhite(outputValue)) {
            return null;
        } else {
            try {
                return DateFormatter.parseDateFormats(DateFormat.LONG, locale, outputValue);
            } catch (ParseException e) {
                //try at least to convert date without year
                try {
                    // Fallback for input without a year such as "24.12."; the parsed year is then
                    // replaced, so the result is December 24 of the current year.
                    Date parsedDate = DateFormatter.parse("d.M.", outputValue);
                    Calendar parsedCal = Calendar.getInstance();
                    // The current year is read before setTime replaces the calendar's date.
                    int thisYear = parsedCal.get(Calendar.YEAR);
                    parsedCal.setTime(parsedDate);
                    parsedCal.set(Calendar.YEAR,  thisYear);
                    return parsedCal.getTime();
                } catch (ParseException e2) {
                    // The error message shows EXAMPLE_DATE in SHORT style as a hint to the user.
                    throw new ValidatorException(null, 
                            i18n.message("invalidFormat", DateFormatter.formatDate(DateFormat.SHORT, locale, EXAMPLE_DATE)), e2);
                }
            }
        }
    }
}
