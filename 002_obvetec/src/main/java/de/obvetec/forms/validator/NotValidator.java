/*
 * Inverts the inherited validation: a data context passes only when the inherited check throws a
 * ValidatorException.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

public class NotValidator extends BooleanValidator.AndValidator {
	private static final I18n i18n = I18n.getInstance(NotValidator.class);

	@Override
	protected void validate(DataContext component) throws ValidatorException {
		try {
			super.validate(component);
		} catch (ValidatorException ve) {
			// validation fails, so all is fine (logical NOT)
			return;
		}

		// Reached only when the inherited check passed, so the negation fails.
		throw new ValidatorException(
				this,
				component,
				i18n.message("not", this));
	}

	public String toString() {
		return "NOT(" + super.toString() + ")";
	}
}
