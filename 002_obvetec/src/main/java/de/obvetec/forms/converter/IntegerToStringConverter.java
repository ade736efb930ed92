package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.util.Locale;

/**
 * Converts Integer to its decimal string and parses it back strictly. A null value prints as an
 * empty string, and blank text reads as null.
 */
public class IntegerToStringConverter implements ComponentConverter<Integer, String>
{
  private static final I18n i18n = I18n.getInstance(IntegerToStringConverter.class);
  
  public String convertToOutput(Integer value, Locale locale)
  {
    if (value == null)
    {
      return "";
    }    
    return value.toString();
  }

  
  public Integer convertToValue(String outputValue, Locale locale)
    throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      // Integer.parseInt accepts a leading sign but rejects spaces, grouping and values outside
      // the int range, such as 3000000000.
      return Integer.parseInt(outputValue);
    }
    catch (NumberFormatException nfe)
    {
      // The NumberFormatException is dropped, and only the localized message is thrown.
      throw new ValidatorException(i18n.message("invalidInteger"));
    }
  }

}
