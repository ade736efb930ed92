/*
 * Fails a missing or empty data context with the localized "required" message.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

public class RequiredValidator extends Validator {
	private static final I18n i18n = I18n.getInstance(RequiredValidator.class);

	@Override
	protected void validate(DataContext component) throws ValidatorException {
		// The null test comes first so isEmpty is never called on null.
		if (component == null ||
		    component.isEmpty())
			throw new ValidatorException(this,
                    component,
					i18n.message("required"));
	}
}
