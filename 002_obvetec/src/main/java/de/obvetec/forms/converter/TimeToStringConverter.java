/*
 * Converts between Date values and time-of-day text. Output text comes from
 * DateFormatter.formatTime using the inherited outputFormatType, and input text is parsed with a
 * separate fixed input style. Blank input yields null. Unparseable input becomes a
 * ValidatorException whose localized message shows an example time.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class TimeToStringConverter extends DateToStringConverter {
    private static final I18n i18n = I18n.getInstance(TimeToStringConverter.class);

    private final int TIME_IN_STYLE = 1;
    private final int TIME_OUT_STYLE = 2;

    /**
     * The inherited output style is set to the time output style, so formatted values and the
     * error-message example use the same style.
     */
    public TimeToStringConverter() {
        outputFormatType = TIME_OUT_STYLE;
    }

    @Override
    protected String formatByType(Date value, Locale locale) {
        return DateFormatter.formatTime(outputFormatType, locale, value);
    }

    @Override
    public Date convertToValue(String outputValue, Locale locale) throws ValidatorException {
        if (Strings.isWhite(outputValue)) {
            return null;
        }
        try {
            return DateFormatter.parseTimeFormats(TIME_IN_STYLE, locale, outputValue);
        } catch (ParseException e) {
            throw new ValidatorException(null, i18n.message("invalidFormat",
                            new Object[]{
                                    DateFormatter.formatTime(TIME_OUT_STYLE, locale, EXAMPLE_DATE)}),
                    e
            );
        }
    }

}
