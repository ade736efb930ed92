/*
 * Generates a random string of min to max letters, 5 to 8 by default, in upper case unless
 * character-case asks for lower or all.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Strings;

public class RandomLettersCalculator extends MinMaxParamCalculator<String>
{
	public static final String PARAMETER_MIN = "min";
	public static final String PARAMETER_MAX = "max";

	public static final String PARAM_AVOID_SIMILAR = "avoid-similar";
	public static final String PARAM_CHARACTER_CASE = "character-case";

	public static final String ATTR_CASE_UPPER = "upper";
	public static final String ATTR_CASE_LOWER = "lower";
	public static final String ATTR_CASE_ALL = "all";

	@Override
	public String getValue(DataContext currentComponent)
	{
		final boolean avoidSimiliar = getBooleanParameter(PARAM_AVOID_SIMILAR, currentComponent, true);
		final String charCase = Strings.toString(getParameter(PARAM_CHARACTER_CASE, currentComponent, ATTR_CASE_UPPER)).toLowerCase();

		final StringBuilder randomLetters = new StringBuilder();

		final int min = getMinValue(currentComponent, 5);
		final int max = getMaxValue(currentComponent, 8);

		final int letterCount = (int)(Math.random() * (max + 1 - min) + min);

		// With avoid-similar, which is on by default, only the 24 letters A to X (or a to x) are
		// drawn; afterwards I, Q, i and l are replaced by Y, Z, y and z.
		final int range = avoidSimiliar ? 24 : 26;
		final int factor = ATTR_CASE_ALL.equals(charCase) ? 2 * range : range;

		final boolean lowerCase = ATTR_CASE_LOWER.equals(charCase);

		for (int i = 0; i < letterCount; i++)
		{
			double random = Math.random() * factor;

			// values beyond the upper case range are shifted into the lower case letters
			if (random >= range)
			{
				// For example, with range 26 a draw of 30 becomes 36, and 'A' + 36 is 'e'; with
				// range 24 the upper half of the draws maps to 'a' through 'x'.
				random += 32 - range;
			}
			else if (lowerCase)
			{
				random += 32;
			}

			randomLetters.append((char)('A' + random));
		}

		String result = randomLetters.toString();

		if (avoidSimiliar)
		{
			result = result.replace('I', 'Y');
			result = result.replace('Q', 'Z');
			result = result.replace('i', 'y');
			result = result.replace('l', 'z');
		}

		return result;
	}

}
