/*
 * Formats a message from the "pattern" parameter with java.text.MessageFormat, using the values of
 * the unnamed input calculators as arguments. Before formatting, brace-enclosed names that are
 * dynamic parameters of the calculator are replaced by those parameters' current values.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.parse.EnclosedTextReplacer;
import de.obvetec.util.Strings;

import java.text.MessageFormat;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class MessageFormatCalculator extends InputCalculator<String>
{
	private static final Logger logger = Logger.getLogger(MessageFormatCalculator.class);

	public static final String ATTRIBUTE_PATTERN = "pattern";

	@Override
	public String getValue(DataContext currentComponent)
	{
		final String pattern = getPattern(currentComponent);
		final Object[] calcValues = getCalculatorValues(null, currentComponent);

		return formatMessage(pattern, calcValues, this, currentComponent);
	}

	private String getPattern(DataContext currentComponent)
	{
		String pattern = null;
		final Object paramValue = getParameterValue(ATTRIBUTE_PATTERN, currentComponent, null);
		if (paramValue != null)
		{
			pattern = paramValue.toString();
		}
		return pattern;
	}

	static String formatMessage(String pattern,
            					final Object[] values, 
            					final InputCalculator inputCalculator,
            					final DataContext dataContext)
	{		
		try
		{
			// Substitution runs before MessageFormat, so any braces or single quotes inside
			// substituted values are then read as MessageFormat syntax.
			pattern = replaceParameterValues(pattern, inputCalculator, dataContext);
		}
		catch (ParseException e)
		{
			// A pattern that cannot be scanned is logged, and the pattern is then formatted
			// without substitution.
			logger.error(e.getMessage(), e);
		}

		pattern = MessageFormat.format(pattern, values);

		return pattern;
	}
	
	private static String replaceParameterValues(final String pattern,
			                                     final InputCalculator inputCalculator,
			                                     final DataContext dataContext)
	throws ParseException
	{
		final EnclosedTextReplacer replacer = new EnclosedTextReplacer(pattern)
		{
			@Override
			protected String replaceEnclosedText(String text, String enclosedTypeID)
			{
				String value;
				// Only names known as dynamic parameters are replaced, with "" as the default
				// value; for any other enclosed text, such as an argument index like {0}, the
				// callback returns null.
				if (inputCalculator.isDynamicParameter(text))
				{
					value = Strings.toString(
								   inputCalculator.getParameterValue(text, dataContext, ""));
				}
				else
				{
					value = null;
				}
				return value;
			}
		};
		
		replacer.getScanner().addEnclosure('{', '}', "curly");
		
		return replacer.replace();
	}
}
