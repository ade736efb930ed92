package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

/**
 * interface of converters used to convert values between different component renderers. converters are used in two directions: 
 * <ul>
 * <li>from model (bean) to view representation</li>
 * <li>from view to model representation</li>
 * </ul>
 * 
 * each converter my implement the {@link ConfigurableComponentConverter}
 * interface to support parameterization of this converter by
 * {@link ConfigurableComponentConverter#setParameter(String, String)}.
 *
 * @see ConverterHelper#convertToValue(ComponentConverter, Object, FormComponent, Locale)
 */
public interface ComponentConverter<V,O> {

    /**
     * a dummy converter implementation. 
     * this can be used in default renderers for types where conversion is not necessary and the renderer already works with model object type.
     * 
     */
    ComponentConverter<?,?> DUMMY_CONVERTER = new ComponentConverter<Object,Object>() {
        // Returns the model value unchanged, so the renderer must already work with the model
        // type.
        public Object convertToOutput(Object value, Locale locale) {
            return value;
        }
        // Returns the renderer value unchanged; it is never checked or converted, so a value of
        // the wrong type reaches the model as is.
        public Object convertToValue(Object outputValue, Locale locale) throws ValidatorException {
            return outputValue;
        }
    };
    
    /**
     * converts a model value to an external representation
     * @param value the value to convert
     * @param locale the locale for conversion
     * @return the converted value
     */
    O convertToOutput(V value, Locale locale);

    /**
     * converts an external representation to an model value
     * @param outputValue the external representation value
     * @param locale the locale for conversion
     * @return the converted value
     */
    V convertToValue(O outputValue, Locale locale) throws ValidatorException;
    
}
