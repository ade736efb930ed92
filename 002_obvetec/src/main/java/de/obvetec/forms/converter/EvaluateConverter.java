/*
 * Reads a field as an arithmetic expression and returns its evaluated number, while showing a
 * number through its toString form.
 */
package de.obvetec.forms.converter;

import de.obvetec.arithmetic.Arithmetic;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;

import java.util.Locale;

public class EvaluateConverter implements ComponentConverter<Number, String>
{  
  private static final I18n i18n = I18n.getInstance(EvaluateConverter.class);
  
  public String convertToOutput(Number value, Locale locale)
  {
    if (value == null)
    {
      return "";
    }    
    return value.toString();
  }

  
  public Number convertToValue(String outputValue, Locale locale)
    throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    // Commas are turned into dots before evaluation, so 1,5*2 is evaluated as 1.5*2, giving 3.
    String expression = outputValue.replace(',', '.');
    Arithmetic parser = new Arithmetic();
    try 
    {
      double result = parser.evaluate(expression);
      // The double result passes through Numbers.round with 10 before it is returned.
      return Numbers.round(result, 10);
    }
    catch (Exception e)
    {
      // Any evaluation failure becomes a ValidatorException without a cause.
      throw new ValidatorException(i18n.message("invalidExpression"));
    }
  }

}
