/*
 * Converts Long to its decimal string and parses it back with Long.parseLong. A null value prints
 * as an empty string, and blank text reads as null.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.util.Locale;

public class LongToStringConverter implements ComponentConverter<Long, String>
{
  private static final I18n i18n = I18n.getInstance(LongToStringConverter.class);
  
  public String convertToOutput(Long value, Locale locale)
  {
    if (value == null)
    {
      return "";
    }    
    return value.toString();
  }

  
  public Long convertToValue(String outputValue, Locale locale)
    throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      // Spaces, grouping, decimals and values beyond the long range throw NumberFormatException,
      // which becomes a ValidatorException without cause.
      return Long.parseLong(outputValue);
    } catch (NumberFormatException nfe)
    {
      throw new ValidatorException(i18n.message("invalidLong"));
    }
  }
}
