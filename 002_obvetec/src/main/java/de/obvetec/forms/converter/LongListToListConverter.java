/*
 * Parses each text element with Long.valueOf, so null, spaces and decimals fail.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

public class LongListToListConverter extends ValueListConverter<Long, String>
{
  @Override
  protected Long convertElementToValue(String element) 
    throws ValidatorException
  {
    try
    {
      return Long.valueOf(element);    
    }
    catch (NumberFormatException e)
    {
      // Borrows the invalidNumberElement message of IntegerListToListConverter and passes the bad
      // element in.
      throw new ValidatorException(
        IntegerListToListConverter.i18n.message("invalidNumberElement", element));
    }
  }
}
