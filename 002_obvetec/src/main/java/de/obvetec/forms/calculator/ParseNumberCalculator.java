/*
 * Parses the text of the unnamed input into a number. A radix above 0, set by attribute, setter or
 * dynamic parameter, selects Long.parseLong; otherwise Numbers.parseSmallestNumber is used. Parse
 * failures are logged and give null.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Numbers;

import org.apache.log4j.Logger;

public class ParseNumberCalculator extends InputCalculator<Number>
{
	private static final Logger logger = Logger.getLogger(ParseNumberCalculator.class);
	
	public static final String PARAM_RADIX = "radix";


	private int radix;
	
	public ParseNumberCalculator()
	{
		radix = 0;
	}
	
	@Override
	public void setAttribute(String name, String value) throws DefinitionException
	{
		if (PARAM_RADIX.equals(name))
		{
			// The radix attribute is consumed here and not passed on to the superclass, and a
			// non-integer value fails the definition.
			try{
				setRadix(Integer.parseInt(value));
			} catch(NumberFormatException nfe){
				throw new DefinitionException("invalid value for attribute radix");
			}
		}
		else
		{
			super.setAttribute(name, value);
		}
	}
	public void setRadix(int radix)
	{
		this.radix = radix;
	}
	
	@Override
	public Number getValue(DataContext dataContext)
	{
		final Object value = getCalculatorValue(null, dataContext);
		if (value == null)
		{
			return null;
		}
		
		final String strValue = value.toString();
		final int radix = getParameterValueAsNumber(PARAM_RADIX, dataContext, this.radix).intValue();

		
		if (radix > 0)
		{	
			final long result;
			// A radix outside 2 to 36 also makes Long.parseLong throw, so it yields null as well.
			try{
				result = Long.parseLong(strValue, radix);
			} catch(NumberFormatException e){
				logger.warn("Error while parsing long value of \"" + strValue + "\"", e);
				return null;
			}
			
			// Results that fit in an int are returned as Integer: "ff" with radix 16 gives Integer
			// 255, while "ffffffffff" gives Long 1099511627775.
			final int intResult = (int)result;
			
			if (result == intResult)
			{
				return intResult;
			}
			return result;
		}
		else
		{
			try{
				return Numbers.parseSmallestNumber(strValue, null);
			} catch(NumberFormatException nfe){
				logger.warn("Error while parsing smallest number from string \"" + strValue + "\"", nfe);
				return null;
			}
		}
	}

}
