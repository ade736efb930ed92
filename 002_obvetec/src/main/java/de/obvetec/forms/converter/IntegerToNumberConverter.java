/*
 * Passes Number values through unchanged in both directions; null stays null.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.util.Locale;

public class IntegerToNumberConverter implements ComponentConverter<Number, Number>
{

  public Number convertToOutput(Number value, Locale locale)
  {
    return value;
  }

  
  public Number convertToValue(Number outputValue, Locale locale)
      throws ValidatorException
  {
    return outputValue;
  }
}
