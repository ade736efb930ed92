/*
 * Adds a convertToValue overload that also receives the current value, so the result can be built
 * from the new output together with the existing value.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

public interface PartialComponentValueConverter <V, O> extends ComponentConverter<V, O>
{
  V convertToValue(O outputValue, V currentValue, Locale locale) 
    throws ValidatorException;
}
