package de.obvetec.forms.converter;

import de.obvetec.forms.FormComponent;
import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

/**
 * helper class for converting renderer values with regard to special converter types
 * 
 *
 */
public class ConverterHelper {

    /**
     * convert a renderer representation value to a model value
     * @param converter the converter which is used for conversion
     * @param outputValue the renderer representation value
     * @param component the form component (usually needed to access current model value)
     * @param locale the locale for conversion
     * @return the model value
     * @throws ValidatorException if value could not be converted.
     */
    public static <V,O> V convertToValue(ComponentConverter<V,O> converter, O outputValue, FormComponent<V> component, Locale locale) throws ValidatorException {
        // Partial converters are checked first and merge into the component's current value, so
        // the option lookup below is skipped for them.
        if (converter instanceof PartialComponentValueConverter) {
            V currentValue = component.getValue();
            return ((PartialComponentValueConverter<V,O>)converter).convertToValue(outputValue, currentValue, locale);
        }
        // typed option converters get the option resolved from its string key
        if (converter instanceof TypedOptionValueConverter) {
            if (outputValue instanceof String) {
                // The string key is replaced by the option object from the context before the
                // converter sees it.
                outputValue = (O)component.getContext().findOption((String)outputValue);
            } else if (outputValue != null) {
                // Non-string values are rejected, but null passes through unchanged to the
                // converter.
                throw new ClassCastException("Output value of used renderer for component " + component.getContext().getDefinitionName() + " must be a string value (but is " + outputValue.getClass() + ").");
            }
        }
        return converter.convertToValue(outputValue, locale);
    }
}
