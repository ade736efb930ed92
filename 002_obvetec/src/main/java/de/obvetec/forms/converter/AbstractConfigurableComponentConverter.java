package de.obvetec.forms.converter;

import de.obvetec.forms.ParameterConfiguration;

/**
 * helper class to support parameterization of converter
 *
 */
public abstract class AbstractConfigurableComponentConverter<V,O> extends ParameterConfiguration implements ConfigurableComponentConverter<V,O> {
    
}
