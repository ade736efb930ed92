/*
 * Runs a validation on a data context, failing with ValidatorException.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;

public interface ValidationProcessor {
	void processValidation(DataContext component) throws ValidatorException;
}
