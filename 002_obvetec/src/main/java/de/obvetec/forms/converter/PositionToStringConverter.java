/*
 * Converts GlobalPosition values to and from text. Output uses a configurable format from the
 * output-format parameter, and that format stays null until configured. Input always goes through
 * GlobalPosition.parseGlobalPosition regardless of the configured format. A blank input gives
 * null. Syntax errors and invalid values are reported as ValidatorExceptions with separate
 * localized messages that carry the parser's detail text.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Locale;

/**
 * Converts a String into a GlobalPosition and vice versa  
 * 
 */
public class PositionToStringConverter 
  extends AbstractConfigurableComponentConverter<GlobalPosition, String>
{
  private static final I18n i18n = I18n.getInstance(PositionToStringConverter.class);
  
  public static final String PARAM_OUTPUT_FORMAT = "output-format";
  
  /**
   * After the transform in setParameter, these values select the enum constants DECIMAL,
   * DEGREES_MINUTES, DEGREES_MINUTES_SECONDS and UTM.
   */
  public static final String PARAM_VALUE_DECIMAL = "decimal";
  public static final String PARAM_VALUE_DEGREES_MINUTES = "degrees-minutes";
  public static final String PARAM_VALUE_DEGREES_MINUTES_SECONDS = "degrees-minutes-seconds";
  public static final String PARAM_VALUE_UTM = "utm";
  
  private GlobalPosition.Format format = null;
  
  /*
   * (non-Javadoc)
   * @see de.obvetec.forms.converter.ComponentConverter#convertToOutput(java.lang.Object, java.util.Locale)
   */
  @Override
  public String convertToOutput(GlobalPosition value, Locale locale)
  {
    if (value == null)
    {
      return "";
    }
    // The format may still be null here when no output-format parameter was given.
    return value.toString(format);
  }

  /*
   * (non-Javadoc)
   * @see de.obvetec.forms.converter.ComponentConverter#convertToValue(java.lang.String, java.util.Locale)
   */
  @Override
  public GlobalPosition convertToValue(String outputValue, Locale locale) throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      return GlobalPosition.parseGlobalPosition(outputValue);
    }
    catch (ParseException e)
    {
      throw new ValidatorException(i18n.message("invalidPositionFormat", e.getMessage()));
    }
    catch (IllegalArgumentException e)
    {
      // IllegalArgumentException from parsing is reported separately, as an invalid value rather
      // than an invalid format.
      throw new ValidatorException(i18n.message("invalidPositionValue", e.getMessage()));
    }
  }
  
  /*
   * (non-Javadoc)
   * @see de.obvetec.forms.converter.AbstractConfigurableComponentConverter#setParameter(java.lang.String, java.lang.String)
   */
  @Override
  public void setParameter(String name, String value) throws DefinitionException
  {
    // Only output-format is handled here; every other parameter name is passed to the superclass.
    if (PARAM_OUTPUT_FORMAT.equals(name))
    {
      try
      {
        // A null value leaves the previous format in place.
        if (value != null)
        {
          // Locale.ROOT keeps the uppercase mapping independent of the default locale. Example:
          // degrees-minutes becomes DEGREES_MINUTES.
          format = GlobalPosition.Format.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
        }
      }
      catch (IllegalArgumentException iae)
      {
        // An unknown format name is rejected at definition time rather than at first use.
        throw new DefinitionException("invalid value for parameter '" + PARAM_OUTPUT_FORMAT + "'");
      }
    }
    else
    {
      super.setParameter(name, value);
    }
  }
}
