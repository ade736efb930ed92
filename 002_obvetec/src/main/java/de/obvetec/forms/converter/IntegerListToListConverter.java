/*
 * Turns each text element into an Integer. Only the input direction is overridden, and output
 * conversion is left to ValueListConverter.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;

public class IntegerListToListConverter extends ValueListConverter<Integer, String>
{
   /**
    * Package-private so LongListToListConverter can reuse these messages.
    */
   static final I18n i18n = I18n.getInstance(IntegerListToListConverter.class);

  @Override
  protected Integer convertElementToValue(String element)
      throws ValidatorException
  {
    try 
    {
      // Integer.valueOf does not trim, so " 5", null, decimals and out-of-range values all fail.
      return Integer.valueOf(element);      
    }
    catch (NumberFormatException e)
    {
      throw new ValidatorException(
        i18n.message("invalidNumberElement", element));
    }
  }
}
