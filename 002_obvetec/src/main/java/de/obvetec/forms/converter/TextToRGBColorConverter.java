/*
 * Keeps a color as text in the value and as an RGBColor in the view.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.j2ee.WebColors;
import de.obvetec.util.RGBColor;

import java.text.ParseException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class TextToRGBColorConverter implements ComponentConverter<String, RGBColor>
{
  private static final Logger logger = Logger.getLogger(TextToRGBColorConverter.class);
  
  private static final I18n i18n = I18n.getInstance(TextToRGBColorConverter.class);
  
  public RGBColor convertToOutput(String value, Locale locale)
  {
    try
    {
      // Parse failures are logged and turned into null, because this direction cannot throw a
      // ValidatorException.
      return value == null ? null : WebColors.parseColor(value);
    }
    catch (ParseException e)
    {
      logger.error(e.getMessage()); 
      return null;
    }
  }

  public String convertToValue(RGBColor outputValue, Locale locale) throws ValidatorException
  {
    // A null or empty color is stored as null.
    if (outputValue == null || outputValue.isEmpty())
    {
      return null;
    }
    String hexString = outputValue.toHexString();
    if (hexString == null)
    {
      // A color without a hex form is rejected with a localized message.
      throw new ValidatorException(i18n.message("invalid_rgb_values")); 
    }
    return hexString;
  }
}
