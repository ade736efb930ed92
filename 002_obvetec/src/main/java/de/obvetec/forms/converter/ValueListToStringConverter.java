/*
 * Converts a whole list to and from one string by delegating both directions to the
 * ValueListSerializer that a subclass constructor passes in. A ParseException while reading the
 * string is logged and rethrown as a ValidatorException with a localized message, keeping the
 * original cause.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.serializer.ValueListSerializer;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ValueListToStringConverter<V> implements ComponentConverter<List<V>, String> {
    private static final Logger logger = Logger.getLogger(ValueListToStringConverter.class);
    private static final I18n i18n = I18n.getInstance(ValueListToStringConverter.class);

    private final ValueListSerializer<V> serializer;

    protected ValueListToStringConverter(ValueListSerializer<V> serializer) {
        this.serializer = serializer;
    }

    @Override
    public String convertToOutput(List<V> value, Locale locale) {
        return serializer.serializeValue(value);
    }

    @Override
    public List<V> convertToValue(String outputValue, Locale locale) throws ValidatorException {
        try {
            return serializer.deserializeValue(outputValue);
        } catch (ParseException pe) {
            // Logged at error level in addition to being attached as the cause of the thrown
            // exception.
            logger.error(pe.getMessage(), pe);
            throw new ValidatorException(null, i18n.message("deseserializeError", new Object[0]), pe);
        }
    }
}
