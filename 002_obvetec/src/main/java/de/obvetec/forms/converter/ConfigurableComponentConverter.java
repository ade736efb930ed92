package de.obvetec.forms.converter;

import de.obvetec.forms.DefinitionException;

/**
 * interface for componet converters that support parameters
 *
 */
public interface ConfigurableComponentConverter<V,O> extends ComponentConverter<V,O> {
    
    /**
     * set a parameter for this converter. usually conversion functions will be adapted by this settings.
     * @param name parameter name
     * @param value parameter string value
     * @throws DefinitionException if parameter name is in valid or parameter value could not be interpreted
     */
    void setParameter(String name, String value) throws DefinitionException;

}
