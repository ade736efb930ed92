/*
 * Converts between Double values and form text. On output the value is multiplied by an optional
 * factor and formatted with ',' as the decimal sign and no grouping. The formatter is either a
 * shared default or one built lazily per instance from the configured fraction-digit limits. On
 * input, a heuristic decides whether '.' or ',' is the decimal sign, then the subclass rounding
 * hook runs and the same factor is divided out. Fraction limits and the factor come from
 * constructors or from setParameter, and every fraction setter drops the cached formatter.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DoubleToStringConverter implements ConfigurableComponentConverter<Double, String>
{
  private static final I18n i18n = I18n.getInstance(DoubleToStringConverter.class); 
  
  /**
   * Multiplier on output and divisor on input; null leaves values unscaled. Example: with 100, the
   * value 0.25 is shown as 25, and the text 25 is read back as 0.25.
   */
  private Double outputFactor = null;
  
  /**
   * Shared formatter for instances without fraction limits. It prints any number of fraction
   * digits up to the maximum and forces none, and every use locks it because DecimalFormat is not
   * thread-safe.
   */
  private static final DecimalFormat DEFAULT_FORMAT_OUT = createDecimalFormatter(0, 340);
  
  /**
   * Starts from the default-locale format but overrides both separators, so output always uses ','
   * for decimals whatever the JVM locale. With grouping off, 1234.5 prints as 1234,5 and never as
   * 1.234,5, and at least one integer digit keeps 0.5 as 0,5.
   */
  private static DecimalFormat createDecimalFormatter(int minFractionDigits, int maxFractionDigits)
  {
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
    decimalFormat.setMaximumFractionDigits(maxFractionDigits);
    decimalFormat.setMinimumFractionDigits(minFractionDigits);
    decimalFormat.setMinimumIntegerDigits(1);
    decimalFormat.setMaximumIntegerDigits(390);
    // The symbols object is a copy, so the changes only take effect once passed back through
    // setDecimalFormatSymbols.
    DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
    symbols.setDecimalSeparator(',');
    symbols.setGroupingSeparator('.');
    decimalFormat.setDecimalFormatSymbols(symbols);
    decimalFormat.setGroupingUsed(false);
    return decimalFormat;
  }
  
  /**
   * Lazily built formatter for the custom limits; null means either not built yet or no limits
   * set.
   */
  private NumberFormat customOutputFormat = null;
  
  private NumberFormat customInputFormat = null;
  
  /**
   * Custom format will be used for this min fraction digits (if other than 
   * -1).
   */
  private int customMinFractionDigits = -1;
  
  /**
   * Custom format will be used for this max fraction digits (if other than 
   * -1).
   */
  private int customMaxFractionDigits = -1;
  
  public static final String PARAM_MIN_FRACTION_DIGITS = "min-fraction-digits";

  public static final String PARAM_MAX_FRACTION_DIGITS = "max-fraction-digits";
  
  public static final String PARAM_OUTPUT_FACTOR = "output-factor";
  
  /**
   * Upper fraction limit used when only a minimum is configured.
   */
  private static final int DEFAULT_MAX_FRACTION_DIGITS = 340;
  
  public DoubleToStringConverter()
  {    
  }
  
  /**
   * Sets only the upper limit; the unset minimum is later treated as zero.
   */
  public DoubleToStringConverter(int maxFractionDigits)
  {
    setMaxFraction(maxFractionDigits);
  }
  
  public DoubleToStringConverter(int minFractionDigits, int maxFractionDigits)
  {
    setMinFraction(minFractionDigits);
    setMaxFraction(maxFractionDigits);
  }
  
  
  
  /**
   * Names other than the three PARAM constants are ignored. Values go through Integer.parseInt or
   * Double.parseDouble, so malformed text throws NumberFormatException to the caller.
   */
  public void setParameter(String name, String value)
  {
    if (PARAM_MAX_FRACTION_DIGITS.equals(name))
    {
      int maxFraction = Integer.parseInt(value);
      setMaxFraction(maxFraction);
    }
    if (PARAM_MIN_FRACTION_DIGITS.equals(name))
    {
      int minFraction = Integer.parseInt(value);
      setMinFraction(minFraction);
    }   if (PARAM_OUTPUT_FACTOR.equals(name))
    {
      setOutputFactor(Double.parseDouble(value));
    }   
  }
  
  public DoubleToStringConverter setOutputFactor(Double outputFactor)
  {
    this.outputFactor = outputFactor;
    return this;
  }
  
  public Double getOutputFactor()
  {
    return outputFactor;
  }

  protected void setMinAndMaxFraction(int minFraction, int maxFraction)
  {
    customMinFractionDigits = minFraction;
    customMaxFractionDigits = maxFraction;
    customOutputFormat = null;
  }
  
  protected void setMinFraction(int minFraction)
  {
    customMinFractionDigits = minFraction;
    customOutputFormat = null;
  }
  
  protected void setMaxFraction(int maxFraction)
  {
    customMaxFractionDigits = maxFraction;
    customOutputFormat = null;
  }
  
  /**
   * Builds a formatter only when no formatter is cached and at least one limit differs from -1. An
   * unset minimum becomes 0 and an unset maximum becomes 340. Example: minimum 2 alone prints 1.5
   * as 1,50, and maximum 2 alone prints 3.14159 as 3,14. Returns null when neither limit is set,
   * which sends the caller to the shared default.
   */
  private synchronized NumberFormat getCustomOutputFormat()
  {
    if (customOutputFormat == null 
      && (customMinFractionDigits != -1 || customMaxFractionDigits != -1))
    {
      int minFractionDigits = Math.max(customMinFractionDigits, 0);
      int maxFractionDigits = customMaxFractionDigits != -1 
        ? customMaxFractionDigits : DEFAULT_MAX_FRACTION_DIGITS; 
      customOutputFormat = createDecimalFormatter(
        minFractionDigits, maxFractionDigits);
    }
    return customOutputFormat;
  }
  
  /**
   * The locale argument is not consulted. A null value gives the empty string.
   */
  public String convertToOutput(Double value, Locale locale)
  {
    if (value == null)
    {
      return "";
    }
    if (outputFactor != null)
    {
      value = value * outputFactor;
    }
    NumberFormat formatter = getCustomOutputFormat();
    if (formatter == null)
    {
      synchronized (DEFAULT_FORMAT_OUT)
      {
        return DEFAULT_FORMAT_OUT.format(value.doubleValue());
      }
    }
    else
    {
      synchronized (formatter)
      {
        return formatter.format(value);
      }
    }
  }
  
  public Double convertToValue(String outputValue, Locale locale)
    throws ValidatorException
  {
    if (Strings.isWhite(outputValue))
    {
      return null;
    }
    try
    {
      /*
       * try format, if set
       */
      Double returnValue;
      if (customInputFormat == null)
      {
        /*
         * Tries to find correct input format from component content
         */
        returnValue = parseDouble(outputValue);
      }
      else
      {
        NumberFormat formatter = customInputFormat;
        synchronized (formatter)
        {
          returnValue = formatter.parse(outputValue).doubleValue();
        }
      }
      // Rounding runs on the parsed number before the factor is divided out.
      returnValue = roundInput(returnValue);
      if (returnValue != null && outputFactor != null)
      {
        returnValue = returnValue / outputFactor;
      }
      return returnValue;
    }
    catch (ParseException pe)
    {
      throw new ValidatorException(null, 
        i18n.message("invalidDouble"), pe);
    }
    catch (Exception e)
    {
      // Other failures, such as Double.parseDouble rejecting a malformed fraction part, become a
      // ValidatorException without a cause.
      throw new ValidatorException(i18n.message("invalidDouble"));
    }
  }
  
  /**
   * Method, that can be used by subclasses to round intput values. 
   * Example is:
   * 
   * <pre>
   *    double test = 12.1212121212121212;
   *    return new Double(Math.round(test * 100) / 100D);
   * </pre>
   * 
   * @param value the value to round
   * @return the rounded value, the default implementation returns
   *         the passed value without any change
   */
  protected Double roundInput(Double value)
  {
    return value;
  }
  
  /**
   * The rightmost of '.' and ',' is taken as the decimal sign after trimming. Example: 1.234,56
   * splits at the comma and 1,234.56 splits at the dot, and both give 1234.56. Text with neither
   * sign goes straight to Double.parseDouble.
   */
  private static Double parseDouble(String text)
    throws ParseException
  {
    text = text.trim();
    int lastDot = text.lastIndexOf('.');
    int lastComma = text.lastIndexOf(',');
    if (lastComma < 0)
    {
      if (lastDot < 0) 
      {
        // default
        return Double.parseDouble(text);
      }
      return parseDouble(text, lastDot);
    }
    if (lastDot >= 0 && lastComma <= lastDot)
    {
      return parseDouble(text, lastDot);
    }
    return parseDouble(text, lastComma);
  }
  
  private static Double parseDouble(String text, int decimalPosition) 
    throws ParseException
  {
    char decimalSign = text.charAt(decimalPosition);
    String integer = text.substring(0, decimalPosition);
    String decimal = text.substring(decimalPosition + 1);
    // If the chosen sign also occurs earlier, it is a group sign and not a decimal sign. So
    // 1.234.567 is read as the integer 1234567 with fraction 0, while a lone 1.234 stays 1.234.
    if (integer.indexOf(decimalSign) >= 0)
    {
      integer = text;
      decimal = "0";
    }
    int pos = integer.length() - 1;
    int groupSize = 0;
    char usedGroupSign = 0;
    StringBuilder buffer = new StringBuilder(text.length());
    // Scans right to left so each group sign can be checked to follow exactly three digits. All
    // group signs must be the same character, and none may stand first. Example: 12.34,5 fails
    // because only two digits precede the dot.
    for (; pos >= 0; pos--)
    {
      char digit = integer.charAt(pos);
      switch (digit)
      {
        case ',' :
        case '.' :
        case ' ' :
        {
          if (usedGroupSign == 0)
          {
            usedGroupSign = digit;
          }
          else if (usedGroupSign != digit)
          {
            throw new ParseException("invalid group sign", pos);
          }
          if (groupSize == 3 && pos != 0)
          {
            groupSize = 0;
          }
          else
          {
            throw new ParseException("invalid position for group sign", pos);
          }
          break;
        }
        case '+':
        case '-':
          // A sign is kept only in first position; anywhere else the case falls through to the
          // digit check and fails.
          if (pos == 0)
          {
            // signs are only accepted at the beginning
            buffer.insert(0, digit);
            break;
          }
            // otherwise rejected by default below
        default:
        {
          if (!Character.isDigit(digit))
          {
            throw new ParseException("invalid format " + text, pos);
          }
          buffer.insert(0, digit);
          groupSize++;
          break;
        }
      }
    }
    // The fraction part is appended unchecked and is validated only by Double.parseDouble.
    buffer.append('.');
    buffer.append(decimal);
    return Double.parseDouble(buffer.toString());
  }

}
