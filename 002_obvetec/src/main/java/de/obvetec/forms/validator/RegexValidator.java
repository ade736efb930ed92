/*
 * Checks that a text value fully matches a configured regular expression.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends ComponentValidator {
	private static final I18n i18n = I18n.getInstance(RegexValidator.class);
	private Pattern pattern;

	/**
	 * Compiles at once, so an invalid expression fails here rather than during validation.
	 */
	public void setPattern(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	protected void validate(DataContext component)
	throws ValidatorException {
		Object value = component.getValue();
		// Values that are not a CharSequence, including null, pass unchecked.
		if (value instanceof CharSequence) {
			Matcher matcher = pattern.matcher((CharSequence)value);
			// matches() needs the whole value to match, e.g. pattern \d+ rejects "12a".
			if (!matcher.matches()) {
				throw new ValidatorException(
						this,
						component,
						i18n.message("noMatch", pattern.pattern()));
			}
		}
	}
}
