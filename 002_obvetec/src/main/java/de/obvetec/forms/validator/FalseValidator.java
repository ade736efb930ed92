/*
 * Validator that fails every time: processValidation delegates to validate, which throws a
 * ValidatorException with the "false" message and no data context, whatever the component.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

public class FalseValidator extends Validator implements ValidationProcessor {
    private final static I18n i18n = I18n.getInstance(FalseValidator.class);

    public void processValidation(DataContext component) throws ValidatorException {
        validate(component);
    }

    protected void validate(DataContext component) throws ValidatorException {
        throw new ValidatorException(this, null, i18n.message("false"));
    }
}
