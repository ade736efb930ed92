package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;

import java.io.File;
import java.util.Locale;

/**
 * Converter that does nothing exept wrap a value to the object type needed by the model component.
 * This is used for components, that have different types for model component and view component.
 */
public class TextToFileConverter implements ComponentConverter<String, File>
{

  public File convertToOutput(String value, Locale locale)
  {
    if (value == null)
    {
      return null;
    }
    // File may normalize the path, so converting back need not return the exact text given.
    return new File(value);
  }

  public String convertToValue(File outputValue, Locale locale)
      throws ValidatorException
  {
    if (outputValue == null)
    {
      return null;
    }
    // Returns the path as held by File, not an absolute or canonical form.
    return outputValue.toString();
  }
}
