/*
 * Turns a list of strings into one string and back, delegating both directions to a single
 * MultiSelectSerializer shared by all instances.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.serializer.MultiSelectSerializer;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Saves a List of Strings into a single String and vice versa.
 *
 */
public class MultiSelectToStringConverter implements ComponentConverter<List<String>, String>
{
  /**
   * Used only to record deserialization failures.
   */
  private static final Logger logger = Logger.getLogger(MultiSelectToStringConverter.class);
  private static final I18n i18n = I18n.getInstance(MultiSelectToStringConverter.class);
  private static final MultiSelectSerializer serializer= new MultiSelectSerializer();
  
  /*
   * (non-Javadoc)
   * @see de.obvetec.forms.converter.ComponentConverter#convertToOutput(java.lang.Object, java.util.Locale)
   */
  @Override
  public String convertToOutput(List<String> value, Locale locale)
  {
    return serializer.serializeValue(value);
  }

  /*
   * (non-Javadoc)
   * @see de.obvetec.forms.converter.ComponentConverter#convertToValue(java.lang.String, java.util.Locale)
   */
  @Override
  public List<String> convertToValue(String outputValue, Locale locale) throws ValidatorException
  {
    try
    {
      // Any null or empty handling is left entirely to the serializer.
      return serializer.deserializeValue(outputValue);
    }
    catch (ParseException pe)
    {
      // The failure is logged with its stack trace before it is rethrown, so the detail survives
      // even if the form shows only the localized message.
      logger.error(pe.getMessage(), pe);
      // The ParseException is kept as the cause.
      throw new ValidatorException(null, i18n.message("could not deserialize list"), pe);
    }
  }

}
